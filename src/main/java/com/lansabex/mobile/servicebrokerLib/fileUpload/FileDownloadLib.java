/*
 * Downloads one attachment from the service broker to a local path on a background AsyncTask and
 * reports the outcome to a FileUploadResponseListener. fileDownloadRequest copies the Intent
 * extras into a FileTransferInfo, and applyBrokerParams turns that into outer fields with defaults
 * and then starts FileDownloadTask. The task reads only those shared outer fields, so they must
 * all be set before it executes. It may load or refresh a stored secret key, sends a GET with
 * encrypted identity headers, and streams the body to fileName, through a cipher stream when
 * parameters are encrypted. It returns a three-slot result (code, message, request id), and
 * progress percentages go to an optional IProgressListener.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMethods;
import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;
import com.lansabex.mobile.servicebrokerLib.connection.ServiceBrokerSocketFactory;
import com.lansabex.mobile.servicebrokerLib.crypt.KeyExchange;
import com.lansabex.mobile.servicebrokerLib.util.CryptoUtils;
import com.lansabex.mobile.servicebrokerLib.util.DeviceIdManager;
import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerFileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.crypto.CipherOutputStream;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FileDownloadLib {
	// Log TAG name
	private String logTag = getClass().getSimpleName();
	
	// Field setting
	private String requestId = null;
	private String serviceType = "fileDownload";
	private String downloadUrl = null;
	private String contextUrl = null;
	/**
	 * Chooses the URL scheme and the default port; compared lower-cased for port and HTTPS
	 * selection, but inserted into the URL as given.
	 */
	private String connectionType = "http";
	private String ipAddress = null;
	private String portNumber = null;
	private String userId = null;
	private String deviceId = null;
	private String fileId = null;
	private String provisionId = null;
	private String fileName = null;
	private boolean paramEncrypted = false;
	private String encryptionCode = null;
	private String dataType = null;
	/**
	 * Milliseconds, applied to both the connect and the read timeout; 30000 is 30 seconds.
	 */
	private int timeoutInterval = 30000;
	private boolean debugMode = false;
	/**
	 * "1" selects the key from key.dat or a key exchange; "0" makes CryptoUtils use its own cipher
	 * key.
	 */
	private String eKeyType = "0";
	/**
	 * Slot 0 holds a status where 0 means success, and slot 1 holds the key text; after the key
	 * step slot 1 keeps only the part before ";".
	 */
	private Object[] secretKeyData = new Object[3];
	private String packageName = null;
	//const file path
	String externalStorageState = Environment.getExternalStorageState();
	String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();//External Storage 경로
	String rootPath = Environment.getRootDirectory().getAbsolutePath();//Android Root 경로
	String dataPath = Environment.getDataDirectory().getAbsolutePath();//Android DATA 경로
	String downloadCachePath = Environment.getDownloadCacheDirectory().getAbsolutePath();//Android Download 경로

	
	// AsyncTask
	private FileDownloadTask fileDownloadTask = null;
	private ServiceBrokerMobileInfo mobileInfo = new ServiceBrokerMobileInfo();
	private DeviceIdManager deviceInfo = new DeviceIdManager();
	/**
	 * Reflective logging handles are filled in onPreExecute and stay null when the classes cannot
	 * be loaded, so later invoke calls throw and are caught.
	 */
	Class<?> msgClass = null;
	Method msgSetMethod = null;
	Method getJsonMethod = null;
	Class<?> loggerClass = null;
	Method debugMethod = null;
	Method errorMethod = null;	
	// Listener
	private FileUploadResponseListener responseListener;
	private IProgressListener progressListener;
	
	public FileDownloadLib(FileUploadResponseListener responseListener){
		this.responseListener = responseListener;
	}
	
	/**
	 * Use settings from received intent
	 * @param param
	 */
	private void applyBrokerParams(FileTransferInfo param) {
		if(param.getRequestId() != null) requestId = param.getRequestId();
		if(param.getsType() != null) serviceType = param.getsType();
		if(param.getConnectionType() != null) connectionType = param.getConnectionType();
		// Address and context path always get a value here, either the loopback address or "semp".
		ipAddress = (param.getIpAddress() == null) ? "127.0.0.1" : param.getIpAddress();
		contextUrl = (param.getContextUrl() == null) ? "semp" : param.getContextUrl();
		// Example: connectionType "HTTPS" with no port gives "443", because the comparison is on
		// the lower-cased value.
		if(param.getPortNumber() != null) {
			portNumber = param.getPortNumber();
		}else{
			if(connectionType.toLowerCase().equals("http")) {
				portNumber = "80";
			}else if(connectionType.toLowerCase().equals("https")) {
				portNumber = "443";
			}
		}
		if(param.getUserId() != null) userId = param.getUserId();
		if(param.getFileId() != null) fileId = param.getFileId();
		// Device id fallback order is the intent value, then the MAC address, then the mobile
		// number, then an empty string.
		if(param.getDeviceId() != null){
			deviceId = param.getDeviceId();
		}else{
			if(param.getDeviceId() == null ){
				ServiceBrokerMobileInfo mi = new ServiceBrokerMobileInfo();
				if ( mi.getMacAddress() != null) {
					deviceId = mi.getMacAddress();
				} else if ( mi.getMobileNumber() != null ) {
					deviceId = mi.getMobileNumber();
				} else {
					deviceId = "";
				}
			}
		}
		
		if(param.getEkeyType() != null) eKeyType = param.getEkeyType();
		
		// Provision id comes from DeviceIdManager and falls back to deviceId when it is null or
		// empty.
		provisionId = deviceInfo.getDeviceId();
		if(provisionId == null) provisionId = "";
		if(provisionId.equals("")) provisionId = deviceId;

		
		// The package name is later hashed with SHA-256 and sent encrypted as the appId header.
		packageName = mobileInfo.getPackageName();
		if(packageName == null) {
			packageName = "com.lansabex.mobile.servicebrokerLib";
		}
		debugMode = new ServiceBrokerMobileInfo().isDebugMode();
		
		if(param.getFileName() != null) fileName = param.getFileName();
		dataType = (param.getDataType() == null) ? "xml" : param.getDataType();
		// Each call starts a new task on the shared thread pool and replaces this reference, so
		// cancelRequest reaches only the most recent task.
		fileDownloadTask = new FileDownloadTask();
		fileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * cancel(true) may interrupt the blocking read; the copy loop also polls isCancelled, and
	 * AsyncTask then calls onCancelled instead of onPostExecute.
	 */
	public void cancelRequest(){
		if(this.fileDownloadTask != null) {
			this.fileDownloadTask.cancel(true);
		}
	}
	
	/**
	 * Read parameter from intent
	 * @param intent
	 */
	public void fileDownloadRequest(Intent intent){
		FileTransferInfo params = new FileTransferInfo();
		BaseBundle extra = intent.getExtras();
		params.setRequestId(intent.getStringExtra("requestId"));
		params.setsType(intent.getStringExtra("sType"));
		params.setConnectionType(intent.getStringExtra("connectionType"));
		params.setIpAddress(intent.getStringExtra("ipAddress"));
		params.setPortNumber(intent.getStringExtra("portNumber"));
		params.setContextUrl(intent.getStringExtra("contextUrl"));
		params.setUserId(intent.getStringExtra("userId"));
		params.setDeviceId(intent.getStringExtra("deviceId"));
		params.setDataType(intent.getStringExtra("dataType"));
		params.setFileName(intent.getStringExtra("fileName"));
		params.setFileId(intent.getStringExtra("fileId"));
		params.setEkeyType(intent.getStringExtra("eKeyType"));
		
		// Both values accept either a string or the native type, e.g. "15000" parses to 15000 ms;
		// any other type leaves the current value unchanged.
		Object objTimeout = extra.get("timeoutInterval");
		Object objParamEncrypted = extra.get("paramEncrypted");
		if (objTimeout != null) {
			if (objTimeout instanceof String) {
				this.timeoutInterval = Integer.parseInt((String)objTimeout);
			} else if (objTimeout instanceof Integer) {
				this.timeoutInterval = (Integer)objTimeout;
			}
		}
		if (objParamEncrypted != null) {
			if (objParamEncrypted instanceof String) {
				this.paramEncrypted = Boolean.parseBoolean((String)objParamEncrypted);
			} else if (objParamEncrypted instanceof Boolean) {
				this.paramEncrypted = (Boolean)objParamEncrypted;
			}
		}
		// These two fields are set directly on the outer object before applyBrokerParams starts
		// the task, so the task sees them.
		this.applyBrokerParams(params);
	}
	
	/**
	 * File download task, return status code as integer and status message as Object
	 */
	private class FileDownloadTask extends AsyncTask<Object, Integer, Object[]> {
		private String tagName = null;

		Object msgInstance = null;
		Object loggerInstance = null;
		JSONObject msgJson = null;
		Constructor loggerConstructor = null;
		
		@Override
		protected Object[] doInBackground(Object... params) {
			// Slot 0 is the status code, slot 1 the message, and slot 2 the request id, which is
			// set only once requestId passes its check.
			Object[] result = new Object[3];
			File file = null;
			FileOutputStream fileOutput = null;
			InputStream inputStream = null;
			CipherOutputStream cipherOutputStream = null;
			HttpURLConnection conn = null;
			int lengthOfFile = -1;
			// Checks run in a fixed order, and the first missing value decides the returned code.
			if(requestId == null){
				result[0] = FileUploadResponseEvent._requestIdNull;
				result[1] = "Request ID is mandatory to upload File";
				return result;
			}else {
				result[2] = requestId;
			}
			
			if(ipAddress == null){
				result[0] = FileUploadResponseEvent._ipNull;
				result[1] = "IP address must not be null";
				return result;
			}
			// Check userId
			if(userId == null){
				result[0] = FileUploadResponseEvent._userIdNull;
				result[1] = "User ID must not be null";
				return result;
			}
			// Check fileId
			if(fileId == null){
				result[0] = FileUploadResponseEvent._fileIdNull;
				result[1] = "File ID must not be null";
				return result;
			}
			
			if(fileName == null){
				result[0] = FileUploadResponseEvent._fileNull;
				result[1] = "File not found";
				return result;
			}
			
			else{
				if(fileName.indexOf("file://") != -1){
					fileName = fileName.replace("file://", "");
				}
			}
			
			// Key handling runs only when parameters are encrypted and eKeyType is "1"; otherwise
			// slot 1 is never read for the cipher.
			if(paramEncrypted && eKeyType.equals("1")){
				long currentTime = System.currentTimeMillis();
				File keyDatFile;
				if (mobileInfo.getApplicationPath() != null)
					keyDatFile = new File(mobileInfo.getApplicationPath() + "/key.dat");
				else
					keyDatFile = new File("/data/key.dat");
			
				if(debugMode) {
					Log.i(logTag, "path : " + keyDatFile);
				}
			
				if(ServiceBrokerFileUtil.isExists(keyDatFile)){
					try {
					
						if(debugMode) {
							Log.i(logTag, "key.dat file exist.");
						}
					
						secretKeyData[0] = 0;
						secretKeyData[1] = ServiceBrokerFileUtil.inputStreamToString(ServiceBrokerFileUtil.getInputStream(keyDatFile));
						// key.dat holds text in the form key;expiry, and the expiry (epoch
						// milliseconds, newlines removed) is compared with the current time;
						// expiry 1000 against a current time of 2000 counts as expired and
						// triggers a new exchange.
						String[] timestamp = ((String)secretKeyData[1]).split(";");
				
						timestamp[1] = timestamp[1].replaceAll("\n", "");
				
						if(debugMode) {
							Log.i(logTag, "currentTime : " + currentTime );
							Log.i(logTag, "validTime : " + timestamp[1]);
						}
				
						if(Long.parseLong(timestamp[1]) >= currentTime){
							if(debugMode) {
								Log.i(logTag, "key.dat is valid." );
							}
						}else{
							if(debugMode) {
								Log.i(logTag, "key.dat is expired.");
							}
					
							// a failure while refreshing the key aborts the download
							try {
								KeyExchange keyExchange = new KeyExchange();
								secretKeyData = keyExchange.getSecretKey(connectionType, ipAddress, portNumber, contextUrl, provisionId, userId);
						
								// A non-zero exchange status returns the exchange's own array as
								// the task result, so its code and message reach the listener.
								if((Integer)secretKeyData[0] != 0){
									return secretKeyData;
								}else{
									ServiceBrokerFileUtil.saveStringToFile(keyDatFile, (String)secretKeyData[1]);
								}
							} catch (IOException e) {
								e.printStackTrace();
								result[0] = FileUploadResponseEvent._unknownError;
								result[1] = "File IOException";
								return result;
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					try{
						if(debugMode) {
							Log.i(logTag, "key.dat file No exist.");
						}
					
						KeyExchange keyExchange = new KeyExchange();
						secretKeyData = keyExchange.getSecretKey(connectionType, ipAddress, portNumber, contextUrl, provisionId, userId);
					
						if((Integer)secretKeyData[0] != 0){
							return secretKeyData;
						}else{
							ServiceBrokerFileUtil.saveStringToFile(keyDatFile, (String)secretKeyData[1]);
						}
					} catch (IOException e) {
						e.printStackTrace();
						result[0] = FileUploadResponseEvent._unknownError;
						result[1] = "File IOException";
						return result;
					}
				}
				// Drops the expiry so that slot 1 holds only the Base64 key used for the cipher
				// stream.
				secretKeyData[1] = ((String)secretKeyData[1]).split(";")[0];
			}

			downloadUrl = connectionType + "://" + ipAddress + ":" + portNumber + "/" + contextUrl +"/ws/attach/getFileUploadAttachment/"+fileId;
			
			if(debugMode) {
				Log.i(logTag, "URL : " + downloadUrl);
			}
			// HTTP/S connection
			try {
				Log.i(logTag ,"File Downloading...");
				// Prepare to calculate how much file has been downloaded
				publishProgress(0);
				URL url = new URL(downloadUrl);
				if (connectionType.toLowerCase().equals("https")) {
					// HTTPS uses the broker's own SSL context for sockets and keeps the platform
					// default hostname check.
					ServiceBrokerSocketFactory serviceBrokerSsl = new ServiceBrokerSocketFactory();
					conn = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection)conn).setSSLSocketFactory(serviceBrokerSsl.createSocketContext().getSocketFactory());
					((HttpsURLConnection)conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				
				/* 정의된 파라미터에 request property값을 지정해주는 부분 */
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(timeoutInterval);
				conn.setReadTimeout(timeoutInterval);
				// Identity values are sent encrypted through CryptoUtils; appId is the encrypted
				// SHA-256 digest of the package name.
				conn.setRequestProperty("userId", CryptoUtils.getEncryptedText(userId));
				conn.setRequestProperty("deviceId", CryptoUtils.getEncryptedText(deviceId));
				conn.setRequestProperty("provisionId", CryptoUtils.getEncryptedText(provisionId));
				conn.setRequestProperty("appId", CryptoUtils.getEncryptedText(CryptoUtils.getSHA256(packageName)));
				
				// Tells the server to encrypt; the eKeyType header is sent only for key type "1",
				// so "0" relies on the server default.
				if(paramEncrypted){
					conn.setRequestProperty("paramEncrypted", "Y");
					if(eKeyType.equals("1")){
						conn.setRequestProperty("eKeyType", "1");
						if(debugMode) {
							Log.i(logTag, "eKeyType : 1");
						}
					}else if(eKeyType.equals("0")){
						if(debugMode) {
							Log.i(logTag, "eKeyType : 0");
						}
					}
				}
				conn.setRequestProperty("fileUploadRequestId", requestId);
				// A fresh code is fetched for every request, sent as enCode, and logged only in
				// debug mode.
				encryptionCode = ServiceBrokerMethods.getEncryptionCode();
				conn.setRequestProperty("enCode", encryptionCode);
				if(debugMode) {
					Log.i(logTag, "encode : " + encryptionCode);
					Log.i(logTag, "userId : " + userId);
					Log.i(logTag, "serviceType : " + serviceType);
					Log.i(logTag, "deviceId : " + deviceId);
					Log.i(logTag, "fileId : " + fileId);
					Log.i(logTag, "provisionId : " + provisionId);
					Log.i(logTag, "paramEncrypted : " + paramEncrypted);
					Log.i(logTag, "appId : " + packageName + " : " + CryptoUtils.getSHA256(packageName));
				}
				/* 정의된 파라미터에 request property값을 지정해주는 부분 */
				
				// value of Response Code, -1 if failed
		        int responseCode = conn.getResponseCode();
		        int count;
		        byte data[] = new byte[1024];
		        if(debugMode)
		        	Log.i(logTag, "Response Code : " + responseCode);
		        // A broker resultCode header overrides HTTP status: any positive value ends the
		        // task with that code and resultMessage, while zero or negative lets the download
		        // continue.
		        if (conn.getHeaderField("resultCode") != null){
		        	try {
				        if (conn.getHeaderField("resultCode") != null){
			        		result[0] = Integer.parseInt(conn.getHeaderField("resultCode"));
			        	}
			        	// Code 15 additionally resets the key store through KeyExchange.
			        	if(Integer.parseInt(conn.getHeaderField("resultCode")) == 15){
			        		if(debugMode)
			        			Log.i(logTag, "ErrorCode 15, restKeyStore");
			        		KeyExchange keyExchange = new KeyExchange();
			        		keyExchange.resetKeyStore();
			        	}
			        	if (conn.getHeaderField("resultMessage") != null){
			        		result[1] = conn.getHeaderField("resultMessage");
			        	}
			        	if(result[0] !=null && 0 < (int)result[0]){
			        		try {
			        			conn.disconnect();
			        			file = new File(fileName);
			        			// Removes any file already at the target path so that a rejected
			        			// download leaves nothing behind.
			        			if(-1 != file.length() && file.exists()){
			        				file.delete();
			        			}
			        		} catch (Exception e){
			        			Log.e(logTag, e.getMessage());
			        		}
			        		return result;
			        	}
		        	} catch (Exception e) {
		        		Log.e(logTag, "Error during retrieving headers : " + e.getMessage() + " / " + e.getClass().getSimpleName());
		        		StackTraceElement[] ste = e.getStackTrace();
		        		for(int i=0; i<ste.length; i++){
		        			Log.e(logTag, ste[i].toString());
		        		}
		        	}
		        }
	        	
				// The output file is created before the status check, so on a non-200 it exists
				// empty; finally then deletes it because lengthOfFile is still -1 and never equals
				// a real length.
				fileOutput = new FileOutputStream(fileName);
				if(paramEncrypted){
					if(eKeyType.equals("1")){
						// With key type "1" the Base64 key from key.dat or the exchange is decoded
						// into raw bytes for the cipher.
						cipherOutputStream = CryptoUtils.getCipherOutputStream(fileOutput, Base64.decode((String)secretKeyData[1], Base64.DEFAULT));
					}else{
						cipherOutputStream = CryptoUtils.getCipherOutputStream(fileOutput);
					}
				}
				// value of Response Code = 200 (HTTP OK)
				if(responseCode == HttpURLConnection.HTTP_OK){
					// Size comes from the third ";"-separated part of Content-Disposition, minus
					// its first ten characters and last character; a missing header or too few
					// parts throws and ends in the unknown-error branch.
					String contentDisposition = conn.getHeaderField("Content-Disposition");
					String[] dispositionParts = contentDisposition.split(";");
					String filesize = dispositionParts[2].substring(10, dispositionParts[2].length()-1);
					lengthOfFile = Integer.parseInt(filesize);
					Log.i(logTag, "lengthOffFile : " + lengthOfFile);
					inputStream = new BufferedInputStream(conn.getInputStream());
				}else{
					// Without a positive resultCode, a non-200 status is returned as the result
					// code itself.
					result[0] = responseCode;
					result[1] = "Unknown error from SB";
					return result;
				}
				if(inputStream != null){
					if(paramEncrypted){
				        long total = 0;
				        // Percent is bytes so far times 100 over the size, e.g. 512 of 2048 bytes
				        // gives 25.
				        while ((count = inputStream.read(data)) != -1) {
				        	// allow canceling
							if(isCancelled())
							{
								break;
							}
				        	
				            // writing data to file
				            cipherOutputStream.write(data, 0, count);
				            total += count;
				            // publishing the progress....
				            // After this onProgressUpdate will be called
				            publishProgress((int) ((total*(100/(double)lengthOfFile))));
				        }
					}else{
						int downloaded = 0;
						while ((count = inputStream.read(data)) != -1) {
							// allow canceling
							if(isCancelled())
							{
								break;
							}

				            // writing data to file
				            fileOutput.write(data, 0, count);
				            downloaded += count;
				            // publishing the progress....
				            // After this onProgressUpdate will be called
				            publishProgress((int) (downloaded*(100/(double)lengthOfFile)));
				        }
					}

					// The cipher stream is flushed and closed before the file is measured, so that
					// its last block is on disk.
					if (!isCancelled())
					{
						// flushing output
						fileOutput.flush();						
						if (cipherOutputStream != null)
						{
							cipherOutputStream.flush();
							cipherOutputStream.close();
						}
						
						// closing streams
						fileOutput.close();							
						Log.i(logTag ,"File is downloaded");
						File rcvFile = new File(fileName);
						if(debugMode)
							Log.i(logTag ,"filseSize : Server("+lengthOfFile+"), Device("+rcvFile.length()+")");
						
						// value of Response Code = 200 (HTTP OK)
						if(responseCode == HttpURLConnection.HTTP_OK && lengthOfFile == rcvFile.length()){
							result[0] = FileUploadResponseEvent._success;
		        			result[1] = "File download complete";	
		        			publishProgress(100);  
						}else{
							result[0] = responseCode;
							result[1] = "Unknown error from SB";

						}
						
					}
					else
					{
			            // After a cancel, slot 0 stays null, but the listener hears about it
			            // through onCancelled, not onPostExecute.
			            Log.i(logTag, "cancel : conn.disconnect()");
						conn.disconnect();
					}
				}
			} catch (UnknownHostException e) {
				result[0] = FileUploadResponseEvent._serverNotFound;
				result[1] = "Server Not Found";
				return result;
			} catch (ConnectException e) {
				result[0] = FileUploadResponseEvent._connectionTimeout;
				result[1] = "Connection operation timed out";
				return result;
			} catch (SocketTimeoutException e) {
				result[0] = FileUploadResponseEvent._connectionTimeout;
				result[1] = "Connection operation timed out";
				return result;
			} catch (Exception e) {
	    		 StackTraceElement[] ste = e.getStackTrace();
	    		 for(int i=0; i<ste.length; i++){
	    			 Log.e(logTag, ste[i].toString());
	    		 }
				// Any other failure returns an unknown error whose message carries the exception
				// text and every stack frame, one per line.
				result[0] = FileUploadResponseEvent._unknownError;
				result[1] = "Unknown error from SB : " + e.getMessage() + " / " + e.getClass().getSimpleName() + "\n";
	    		 for(int i=0; i<ste.length; i++){
	    			 result[1] += (ste[i].toString() + "\n");
	    		 }
				return result;
			} finally {
				// Runs after every return inside the try, closing streams and deleting the target
				// file unless its length equals the advertised size, so only a complete download
				// survives.
				try {
					if (cipherOutputStream != null) cipherOutputStream.close();
					if (fileOutput != null) fileOutput.close();
					if (inputStream != null) inputStream.close();	
					if(conn != null) conn.disconnect();
					file = new File(fileName);
					if(lengthOfFile != file.length() && file.exists()){
						file.delete();
					}
				} catch (Exception e){
					Log.e(logTag, e.getMessage());
				}
			}
			return result;
		}
		
	@Override
	protected void onCancelled() {
		Log.i(logTag, "STOP_FileDownloadLib");
		FileUploadResponseEvent event = new FileUploadResponseEvent(FileUploadResponseEvent._cancel, "The transfer has been canceled", requestId);
		if (responseListener != null) {
			responseListener.receive(event);
		}		
		super.onCancelled();
	}
		
		@Override
		protected void onPostExecute(Object[] result) {
			//Initialize status code and status message
			int resultValue = 0;
			String remarked = 	"";
			
			//Applying values in result
			if(result[0] != null){
				// A null code becomes 0, so it is reported and logged the same way as success.
				resultValue = (Integer)result[0];
			}
			remarked = (String)result[1];
			Log.i(logTag, "END_FileDownloadLib");
			FileUploadResponseEvent event = new FileUploadResponseEvent(resultValue, remarked, requestId);
			if (responseListener != null) {
				responseListener.receive(event);
			}
			try {
				this.finalize();
			} catch (Throwable e) {
				Log.e(logTag, e.getMessage());
			}
			
			try{
				// Builds a response record tagged "RP" with the result code as a string; code 0
				// goes to the debug log and anything else to the error log.
				msgInstance = msgSetMethod.invoke(msgInstance, "", serviceType, "", connectionType, "RP", "", resultValue+"",remarked);
				getJsonMethod = msgInstance.getClass().getMethod("getJson");

				JSONObject json = (JSONObject)getJsonMethod.invoke(msgInstance);

				if(resultValue == 0){
					debugMethod.invoke(loggerInstance, "sb log - fileDownload rs. ok ("+requestId+", "+fileName+")", json);							
				}
				else{	
					errorMethod.invoke(loggerInstance, "sb log - fileDownload rs. fail ("+requestId+", "+fileName+")", json);	
				}
				
			}catch(Exception e){
				Log.e(logTag, "sb log - fileDownload rs. Fail to make msg instance ("+requestId+", "+fileName+")");
			}
		}
		
		@Override
		protected void onPreExecute() {
			Log.i(logTag, "START_FileDownLoadLib");
			try{
				// Logger and message classes are looked up by name at runtime, so the library
				// still runs without them; a missing logger fails silently here.
				loggerClass = Class.forName("com.lansabex.mobile.semp.client.log.SempLogger");
				if(loggerClass != null){
					loggerConstructor = loggerClass.getConstructor(String.class);
					loggerInstance = loggerConstructor.newInstance(FileDownloadLib.class.getName());
					debugMethod = loggerInstance.getClass().getMethod("debug", String.class, Object.class);
					errorMethod = loggerInstance.getClass().getMethod("error", String.class, Object.class);
				}
			}catch(Exception e){
			}
			
			try{
				msgClass = Class.forName("com.lansabex.mobile.semp.client.log.Msg");
				msgInstance = msgClass.newInstance();
				msgSetMethod = msgInstance.getClass().getMethod("set", String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class);
				// Records the request side, tagged "RQ", before the background work starts.
				msgInstance = msgSetMethod.invoke(msgInstance, "", serviceType, "", connectionType, "RQ", "", "","");			
				getJsonMethod = msgInstance.getClass().getMethod("getJson");
				msgJson = (JSONObject)getJsonMethod.invoke(msgInstance);								
				debugMethod.invoke(loggerInstance, "sb log - fileDownload rq. ("+requestId+", "+fileName+")", msgJson);	
			}catch(Exception e){
				Log.e(logTag, "sb log - fileDownload rq. Fail to make new instance ("+requestId+", "+fileName+")");	
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread; updates published while no listener is set are dropped.
			if(progressListener != null){
				ProgressEvent event = new ProgressEvent(values[0]);
				progressListener.setUpdate(event);
			}
		}
	}
	
	/**
	 * The listener is read on every update, so it can be set before or during a download.
	 */
	public void setUpdateProgress(IProgressListener progressListener){
		this.progressListener = progressListener;
	}
}
