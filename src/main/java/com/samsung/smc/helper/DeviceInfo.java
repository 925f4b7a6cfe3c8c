/*
 * Lazily caches device and app identity in a singleton and answers simple connectivity questions
 * through ConnectivityManager. The unique ID, version code and version name are computed on the
 * first request and kept. A failed lookup leaves the field unset, so the next call tries again.
 */
package com.samsung.smc.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.common.SmcLog;

public class DeviceInfo {
	private static class InstanceHolder {
		public static DeviceInfo instance = new DeviceInfo();
	}
	private String uniqueId; //단말 일련번호
	/**
	 * -1 marks the value as not loaded; getVersionCode reloads while it is zero or below.
	 */
	private int versionCode = -1; //앱 버전코드
	private String versionName; //앱 버전명

	public static DeviceInfo getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Prefixes MB for a hardware serial and MA for ANDROID_ID, so serial ABC123 becomes MBABC123.
	 * An empty value, or the text null in any letter case, yields null.
	 */
	private String formatId(String originId, boolean buildSerial) {
		String prefix;
		String result = null;
		if (!TextUtils.isEmpty(originId) && !"null".equalsIgnoreCase(originId)) {
			if (buildSerial) {
				prefix = "MB";
			} else {
				prefix = "MA";
			}
			result = prefix + originId;
		}
		return result;
	}
	
	private void loadVersion(Context context) {
		SmcLog.info("INFO", "getVersion");
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			this.versionName = info.versionName;
			// Both fields are filled from one PackageInfo; on NameNotFoundException they keep
			// their previous values.
			this.versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getUniqueId(Context context) {
		SmcLog.info("INFO", "getUniqueId");
		if (TextUtils.isEmpty(uniqueId)) {
			String serial = Build.SERIAL;
			// An empty serial or Build.UNKNOWN falls back to Settings.Secure.ANDROID_ID. If that
			// is also unusable, uniqueId stays null and the lookup repeats on the next call.
			if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial)) {
				serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				uniqueId = formatId(serial, false);
			} else {
				uniqueId = formatId(serial, true);
			}
		}
		return uniqueId;
	}

	public int getVersionCode(Context context) {
		SmcLog.info("INFO", "getVersionCode");
		if (versionCode <= 0) {
			loadVersion(context);
		}
		return versionCode;
	}

	public String getVersionName(Context context) {
		SmcLog.info("INFO", "getVersionName");
		if (TextUtils.isEmpty(versionName)) {
			loadVersion(context);
		}
		return versionName;
	}

	public boolean isNetworkConnected(Context context) {
		NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (netInfo == null) {
			SmcLog.info("INFO", "Active network is not detected");
			return false;
		} else {
			boolean connected = netInfo.isConnected();
			SmcLog.info("INFO", "Network connection : " + connected);
			return connected;
		}
	}

	public boolean isWifiConnected(Context context) {
		NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (netInfo == null) {
			SmcLog.info("INFO", "Active wifi is not detected");
			return false;
		} else {
			// Only the type of the active network is checked, not whether it is connected.
			boolean isWifi = netInfo.getType() == ConnectivityManager.TYPE_WIFI;
			SmcLog.info("INFO", "wifi connection : " + isWifi);
			return isWifi;
		}
	}
}
