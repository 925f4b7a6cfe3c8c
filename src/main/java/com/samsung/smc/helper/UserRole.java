/*
 * Singleton holding the signed-in user's role number and an allowed flag. Both are set by
 * parseRole from a JSON object and read by UrlBuilder.getMainUrl to pick the start page.
 */
package com.samsung.smc.helper;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SmcLog;

public class UserRole {
	private boolean allowed;
	private int roleSeq = 0;

	private static class InstanceHolder {
		public static UserRole instance = new UserRole();
	}

	public static UserRole getInstance() {
		return InstanceHolder.instance;
	}

	public int getRoleSeq() {
		return roleSeq;
	}

	public boolean isAllowed() {
		return this.allowed;
	}

	public void parseRole(JSONObject data) {
		SmcLog.debug("ROLE", "parseRole Start.");
		try {
			int userGroupSeq = data.getInt("userGroupSeq");
			int roleSeq = data.getInt("roleSeq");
			setRoleSeq(roleSeq);
			SmcLog.debug("ROLE", "ROLE [ " + userGroupSeq + " | " + roleSeq + " ]");
			// Exactly the pairs (304, 0) and (2351, 17) are denied; every other combination is
			// allowed.
			if ((304 == userGroupSeq && roleSeq == 0) || (2351 == userGroupSeq && 17 == roleSeq)) { //Access Denied.
				setAllowed(false);
			} else {
				setAllowed(true);
			}
		} catch (JSONException e) {
			// A missing or non-integer field denies access. If the failure comes before
			// setRoleSeq, roleSeq keeps its previous value.
			e.printStackTrace();
			setAllowed(false);
		}
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public void setRoleSeq(int roleSeq) {
		this.roleSeq = roleSeq;
	}
}
