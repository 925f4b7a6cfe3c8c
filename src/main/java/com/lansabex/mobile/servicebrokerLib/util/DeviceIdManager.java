/*
 * Reads and clears a device id kept encrypted in a local SQLite store through
 * ServiceBrokerDatabase. getDeviceId opens the database, reads a stored time value, derives an AES
 * key from it, reads the encrypted id and decrypts it with CryptoUtils. Every failure is logged
 * and reported as null. The context and debug setting come from ServiceBrokerMobileInfo when the
 * object is constructed.
 */
package com.lansabex.mobile.servicebrokerLib.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;

public class DeviceIdManager {
	
	private Context context 				= null;
	private String tag 						= this.getClass().getSimpleName();
	private String serverIp					= null;
	private String serverPort				= null;
	private String serverContext			= null;
	private String serverPath 				= null;
	private boolean debugMode				= false;
	private String deviceId					= null;
	private int failCount					= 0;
	private boolean dbOpened				= false;
	private boolean dbReady					= false;
	private boolean deleted					= false;
	private ServiceBrokerMobileInfo mobileInfo = null;
	private ServiceBrokerDatabase dbHelper		= null;

	private String timeKey					= null;
	
	
	public DeviceIdManager(){
	
		mobileInfo = new ServiceBrokerMobileInfo();
		
		// If ServiceBrokerMobileInfo has no context yet, context stays null and debugMode stays
		// false for the life of this object.
		if(mobileInfo.getContext() != null){
			
			this.context = mobileInfo.getContext();
			this.debugMode = mobileInfo.isDebugMode();
		}
		
		dbHelper = new ServiceBrokerDatabase();
	}
	
	/**
	 * Reads the stored device id from the DB and decrypts it with a key
	 * derived from the stored time value.
	 * 
	 * @return String, or null on any error
	 */
	public String getDeviceId(){
		
		// Every later return path calls close after this open succeeds, including the error
		// returns, so the database is not left open.
		try{
			dbHelper.open(context);
		}catch(Exception e){
			Log.e("getDeviceId", "Open SQLite Error : " + e);
			
			return null;
		}
		
		String tmpGetKey = null;
		String resultDecrypt = null;
		
		try{
			
			tmpGetKey = dbHelper.readDBTime();
		}catch(Exception e){
			
			dbHelper.close();
			
			Log.d("getDeviceId", "SQLite read Error : " + e);
			
			return null;
		}
		
		// StringBuffer.append turns a null time value into the text "null". Base64.DEFAULT appends
		// a newline, so a 24-character value encodes to 32 characters plus a newline and is cut to
		// 32, which gives a 32-byte AES key.
		timeKey = Base64.encodeToString(new StringBuffer().append(tmpGetKey).toString().getBytes(), Base64.DEFAULT);
		
		if (timeKey.length() > 32) timeKey = timeKey.substring(0, 32);
		
		String[] resultGetDBData = null;
		
		
		try{
			resultGetDBData = dbHelper.readDB();
		}catch(Exception e){
			dbHelper.close();
			
			Log.e("getDeviceId", "SQLite readDB Error : " + e);
			
			return null;
		}
		
		dbHelper.close();
		
		try{
			// Element 0 of the row is taken as the hex ciphertext; an empty array or a key length
			// AES rejects lands in the catch and returns null.
			resultDecrypt = CryptoUtils.getDecryptedText(timeKey, resultGetDBData[0]);
			
			this.deviceId = resultDecrypt;
			
			Log.d("getDeviceId", "getDeviceId success");
			
			return deviceId;
			
		}catch(Exception e){
			Log.e("getDeviceId", "Decrypted deviceId error: "+e);
			
			return null;
		}
	}
	
	/**
	 * Exceptions from any step are logged and not rethrown, and close runs only when open and
	 * onDelete both succeed.
	 */
	public void resetDeviceId(){
		try{
			dbHelper.open(context);
			dbHelper.onDelete();
			dbHelper.close();
		}catch(Exception e){
			Log.e("resetDeviceId", "SQLite resetDeviceId Error : " + e);
		}
	}
}
