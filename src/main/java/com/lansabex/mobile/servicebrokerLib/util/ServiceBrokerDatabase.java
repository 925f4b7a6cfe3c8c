/*
 * Keeps a single-row SQLite table of device provisioning data in a database file under the shared
 * Download folder. The first time that folder is missing, the constructor moves the files from the
 * app data directory into it. Callers must call open(context) before anything else, because every
 * method uses the database field it sets. create() makes the table, since the helper's onCreate
 * does nothing, and the read, write and existence checks follow. close() releases the database and
 * the last cursor, which all query methods share through one field.
 */
package com.lansabex.mobile.servicebrokerLib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ServiceBrokerDatabase {

	private static String dbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lansabex.mobile.provisioning/Provisioning.db";
	private static String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lansabex.mobile.provisioning/";
	private static String backupDbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/SEMP/com.lansabex.mobile.provisioning/Provisioning.db";
	private static String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/SEMP/com.lansabex.mobile.provisioning/";
	private static String appDataDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.lansabex.mobile.provisioning/";
	private final String tag = this.getClass().getSimpleName();
	private SQLiteDatabase database;
	private Cursor cursor;
	private boolean debugMode = false;
	private Context context = null;
	
	
	public ServiceBrokerDatabase() {
		ServiceBrokerMobileInfo sbInfo = new ServiceBrokerMobileInfo();
		debugMode = sbInfo.isDebugMode();
		File dirFile = new File(dataDir);
		File backupDirectory = new File(backupDir);
		try {
			// Migration runs only while the backup folder is absent, so it happens once: mkdirs
			// creates the folder, each file in the data folder is moved (copyFile deletes each
			// source it copied), and the data folder is removed only if every copy succeeded.
			if (!backupDirectory.exists()) {
				// Directory 생성
				backupDirectory.mkdirs();
				
				if(dirFile.exists()) {
					Log.d(tag, "move File : " + dbPath + " -> " + backupDbPath);
					File sourceLocation= new File(dataDir);
			        File[] filenames = sourceLocation.listFiles();
			        boolean copySuccess = true;
			        for (File tmp : filenames) {
			        	boolean copyResult = copyFile(tmp.getAbsolutePath(), backupDir+tmp.getName());
			        	if(!copyResult) {
			        		copySuccess = false;
			        	}
			        }
			        
			        if(copySuccess) {			        	
			        	deleteRecursive(new File(appDataDir));
			        }
				}
			}

			if (debugMode) {
				Log.d(tag, "File path : " + backupDbPath);
			}
		} catch (Exception e) {
			Log.e(tag, "Error : " + e);
		}
	}
	
	/**
	 * Depth first: children are deleted before their parent, because File.delete removes only
	 * empty directories.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}

	private boolean copyFile(String sourcePath, String targetPath){
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try{
			inStream = new FileInputStream(sourcePath);
			outStream = new FileOutputStream(targetPath);
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return false;
		}
		boolean success = true;
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		try {
			// The whole source goes to a single transferTo call starting at offset 0; an
			// IOException while copying or closing marks the copy as failed, and the source is
			// then kept.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			outChannel.close();
			inChannel.close();
			outStream.close();
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		
		File removeFile = new File(sourcePath);
		// the source is removed only once it is copied
		if(success) removeFile.delete();
		return success;
	}

	public void close() {
		if (database != null) database.close();
		if (cursor != null) cursor.close();
		if (debugMode) Log.d(tag, "Close SQLite Success");
	}

	public void create() {
		try {
			database.execSQL("create table if not exists Provisioning (saveTime text, deviceId text primary key, deviceInfo text, version text)");
			if (debugMode) Log.d(tag, "Create Provision table Success");
		} catch (Exception e) {
			Log.e(tag, "Create Provision table Error : " + e);
		}
	}

	public boolean existDB() {
		// Lists every table name in sqlite_master and scans for an exact, case-sensitive match
		// with Provisioning.
		cursor = database.rawQuery("select name from sqlite_master where type='table'", null);
		String chkTable = "Provisioning";
		try {
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(0).equals(chkTable)) {
						Log.d(tag, "Provision table is exist : " + cursor.getString(0));
						// the cursor stays open here and is released by close()
						return true;
					}
				} while (cursor.moveToNext());
			}

			Log.d(tag, "Provision table does not exist");
		} catch (Exception e) {
			Log.e(tag, "existDB Error : " + e);
		}

		cursor.close();
		return false;
	}

	public void onDelete() {
		database.execSQL("drop table if exists Provisioning");
		Log.d(tag, "SQLite reset Provisioning table Success");
	}

	public void open(Context context) {
		try {
			this.context = context;
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.e(tag, "Error : " + e);
		}
	}

	public String[] readDB() {
		String[] result = new String[2];
		// Only the first row is read, which is the stored record because writeDB keeps one row. An
		// empty table throws on purpose, so the catch fills both slots with an error marker and
		// the exception text rather than returning nulls.
		cursor = database.query("Provisioning", new String[] { "deviceId", "deviceInfo" }, null, null, null, null, null);
		try {
			if (cursor.getCount() == 0)	throw new Exception();
			cursor.moveToFirst();

			result[0] = cursor.getString(0);
			result[1] = cursor.getString(1);

			if (debugMode) Log.d(tag, "SQLite Read DB Success");
		} catch (Exception e) {
			Log.e(tag, "SQLite Read DB Error  - " + e);
			result[0] = "SQLite Read DB Error";
			result[1] = e.toString();
		}
		cursor.close();
		return result;
	}
	
	public String readDBTime() {
		String result = null;
		cursor = database.query("Provisioning", new String[] { "saveTime" }, null, null, null, null, null);
		try {
			// Unlike readDB, an empty table leaves the result null rather than an error string.
			if (cursor.getCount() == 0)	throw new Exception();
			cursor.moveToFirst();

			result = cursor.getString(0);

			if (debugMode) Log.d(tag, "SQLite Read saveTime Success");
		} catch (Exception e) {
			Log.e(tag, "SQLite Read saveTime Error : " + e);
		}

		cursor.close();
		return result;
	}
	
	public void writeDB(String saveTime, String deviceId, String deviceInfo, String version) {
		ContentValues values = new ContentValues();

		try {
			values.put("saveTime", saveTime);
			values.put("deviceId", deviceId);
			values.put("deviceInfo", deviceInfo);
			values.put("version", version);
			int updateCount;
			// The update has no where clause, so it overwrites every row; a row is inserted only
			// when nothing was updated, that is when the table is empty, which keeps the table at
			// one row. For example, a second call with a new deviceId replaces the old row instead
			// of adding another.
			updateCount = database.update("Provisioning", values, null, null);

			if (updateCount == 0) database.insert("Provisioning", null, values);

			if (debugMode) Log.d(tag, "SQLite Write Success");
		} catch (Exception e) {
			Log.e(tag, "SQLite Write Error : " + e);
		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// The helper opens the file at the backup path rather than a name in the app's
			// database folder; version 1 with empty callbacks means the schema is made only by
			// create().
			super(context, backupDbPath, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
