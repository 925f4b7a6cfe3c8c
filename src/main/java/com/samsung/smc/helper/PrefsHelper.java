/*
 * Static accessors over private SharedPreferences files. The etc file holds a cache flag, user
 * holds the login ID and the encrypted login key, alarm holds the auto-login and
 * notification-sound switches, settings holds free-form strings, and mainNotice holds dates per
 * notice. Writes use apply, so they return before the data reaches disk. setNoShowToday stores
 * today's date under a notice key, and getNoShowTodayAll returns only the keys still dated today
 * and deletes the rest.
 */
package com.samsung.smc.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.common.SmcLog;

public final class PrefsHelper {

	public static String getCacheFlag(Context context) {
		SmcLog.debug("DH", "getCacheFlag");
		SharedPreferences prefs = context.getSharedPreferences("etc", Context.MODE_PRIVATE);
		return prefs.getString("cache", "");
	}
	public static String getLoginId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// Returns null when no ID was stored, whereas getCacheFlag and getSetting return an empty
		// string.
		return prefs.getString("loginId", null);
	}

	public static String getLoginKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		return prefs.getString("loginKey", null);
	}

	public static Map<String, String> getNoShowTodayAll(Context context) {
		SmcLog.info("DH", "getNoShowTodayAll");
		SharedPreferences prefs = context.getSharedPreferences("mainNotice", Context.MODE_PRIVATE);
		Map<String, ?> map =  prefs.getAll();
		Map<String, String> noShowTodays = new ConcurrentHashMap<>();

		// Dates are compared as yyyyMMdd text in the default time zone, so an entry stored on any
		// earlier day no longer matches and is removed during this read.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		Set<String> keySet = map.keySet();
		Iterator<String> iterator = keySet.iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			// The cast below cannot fail, because only a String can equal today.
			if (today.equals(map.get(key))) {
				noShowTodays.put(key, (String)map.get(key));
			} else {
				// Each stale key is removed with its own apply call.
				prefs.edit().remove(key).apply();
			}
		}
		return noShowTodays;
	}

	public static String getSetting(Context context, String key) {
		SmcLog.info("DH", "getSetting");
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	/**
	 * Both switches in the alarm file default to true when never set, so auto login counts as
	 * enabled until it is explicitly turned off.
	 */
	public static boolean isAutoLoginEnabled(Context context) {
		SmcLog.info("DH", "isAutoLoginEnabled");
		SharedPreferences prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
		return prefs.getBoolean("autoLoginEnabled", true);
	}

	public static boolean isNotificationSoundEnabled(Context context) {
		SmcLog.info("DH", "isNotificatoinSoundEnabled");
		SharedPreferences prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
		return prefs.getBoolean("notificationSound", true);
	}

	public static void setAutoLoginEnabled(Context context, boolean enabled) {
		SmcLog.info("DH", "setAutoLoginEnabled");
		SharedPreferences prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("autoLoginEnabled", enabled).apply();
	}

	public static void setCacheFlag(Context context, String cacheFlag) {
		SmcLog.debug("DH", "setCacheFlag");
		SharedPreferences prefs = context.getSharedPreferences("etc", Context.MODE_PRIVATE);
		prefs.edit().putString("cache", cacheFlag).apply();
	}

	public static void setLoginId(Context context, String loginId) {
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		prefs.edit().putString("loginId", loginId).apply();
	}

	public static void setLoginKey(Context context, String loginKey) {
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// Stores whatever string it is given; AppCache passes cipher text here, or an empty string
		// to clear it.
		prefs.edit().putString("loginKey", loginKey).apply();
	}

	public static void setNoShowToday(Context context, String key) {
		SmcLog.info("DH", "setNoShowToday");
		SharedPreferences.Editor prefs = context.getSharedPreferences("mainNotice", Context.MODE_PRIVATE).edit();
		Date today = new Date();
		prefs.putString(key, new SimpleDateFormat("yyyyMMdd", Locale.US).format(today)).apply();
	}

	public static void setNotificationSoundEnabled(Context context, boolean enabled) {
		SmcLog.info("DH", "setNotificationSoundEnabled");
		SharedPreferences prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("notificationSound", enabled).apply();
	}

	public static void setSetting(Context context, String key, String value) {
		SmcLog.info("DH", "setSetting");
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).apply();
	}
}
