/*
 * Gathers device and app identifiers in the Context constructor and keeps them in static fields.
 * Every instance therefore reads the values from the most recent Context construction, including
 * an instance made with the no-argument constructor. Each system source is read in its own try
 * block. A failure there logs the stack trace and leaves only that group's fields unchanged, and
 * the later groups are still read.
 */
package com.lansabex.mobile.servicebrokerLib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public class ServiceBrokerMobileInfo {

	private final String logTag = this.getClass().getSimpleName();

	private static File applicationPath;
	private static String packageName;
	private static String macAddress;
	private static String mobileNumber;
	private static String imeiNumber;
	private static String androidId;

	/**
	 * Holds the application context rather than the one passed in, and like every other field it
	 * is static and shared by all instances.
	 */
	private static Context context;
	private static boolean debugMode;

	/**
	 * Leaves the static fields alone, so the getters return what the last Context constructor
	 * gathered, or null and false if none has run.
	 */
	public ServiceBrokerMobileInfo() {
	}

	public ServiceBrokerMobileInfo(Context context) {
		this.context = context.getApplicationContext();

		try {
			applicationPath = context.getFilesDir();
			packageName = context.getPackageName();
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.e(logTag, "Error Occured : " + e.getMessage() + " / " + e.getClass().getSimpleName());
			StackTraceElement[] stackTraceElement = e.getStackTrace();
			for (int i = 0; i < stackTraceElement.length; i++) {
				Log.e(logTag, stackTraceElement[i].toString());
			}
		}

		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {
			Log.e(logTag, "Error Occured : " + e.getMessage() + " / " + e.getClass().getSimpleName());
			StackTraceElement[] stackTraceElement = e.getStackTrace();
			for (int i = 0; i < stackTraceElement.length; i++) {
				Log.e(logTag, stackTraceElement[i].toString());
			}
		}

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mobileNumber = telephonyManager.getLine1Number();
			imeiNumber = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Log.e(logTag, "Error Occured : " + e.getMessage() + " / " + e.getClass().getSimpleName());
			StackTraceElement[] stackTraceElement = e.getStackTrace();
			for (int i = 0; i < stackTraceElement.length; i++) {
				Log.e(logTag, stackTraceElement[i].toString());
			}
		}

		// debugMode is static, so a setDebugMode call on any earlier instance decides whether the
		// collected values below are logged during this construction.
		Log.i(logTag, "isDebugMode : " + debugMode);

		if (debugMode) {
			Log.i(logTag, "buildVersion : " + Build.VERSION.SDK_INT);
			Log.i(logTag, "macAddress : " + macAddress);
			Log.i(logTag, "mobileNumber : " + mobileNumber);
			Log.i(logTag, "imeiNumber : " + imeiNumber);
			Log.i(logTag, "android Id : " + androidId);
			Log.i(logTag, "applicationPath : " + applicationPath);
			Log.i(logTag, "pakageName : " + packageName);
		}
	}

	public String getAndroidId() {
		return androidId;
	}

	public File getApplicationPath() {
		return applicationPath;
	}

	public Context getContext() {
		return context;
	}

	public String getImeiNumber() {
		return imeiNumber;
	}

	public String getMacAddress() {
		return null;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Writes the static field through this, so the flag changes for every instance and for every
	 * later construction.
	 */
	public void setDebugMode(boolean debugMode) {
		Log.i("ServiceBrokerMobileInfo", "setDebugMode : " + debugMode);
		this.debugMode = debugMode;
	}

}
