/*
 * Uploads one local file to a server as a multipart POST on a background AsyncTask and reports the
 * outcome to a listener. A caller passes an Intent to fileUploadRequest, which copies its extras
 * into a FileTransferInfo and parses the timeout, size-limit and encryption flags.
 * applyBrokerParams then fills the instance fields, applying defaults, and starts a
 * FileUploadTask. The task reads those shared fields, validates them, and may load or refresh a
 * secret key from a key file. It then streams the file, possibly through a cipher stream, while
 * publishing percentage progress, and returns an Object[] of code, message and request id.
 * onPostExecute or onCancelled turns that array into a FileUploadResponseEvent; a second request
 * on the same instance overwrites the fields and the uploadTask reference the first one uses.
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
import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerFileUtil;
import com.lansabex.mobile.servicebrokerLib.util.DeviceIdManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.crypto.CipherInputStream;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FileUploadLib {

	/**
	 * getClass() is evaluated at runtime, so a subclass logs under its own simple name.
	 */
	private String logTag = getClass().getSimpleName();
	
	/** 요청 구분자 */
	private String requestId = null;
	/** 서비스타입 */
	private String serviceType = "fileUpload";
	/** 서버 URL */
	private String serverUrl = null;
	/** context URL */
	private String contextUrl = null;
	/** 연결방식 */
	private String connectionType = "http";
	/** IP 주소 */
	private String ipAddress = null;
	/** 포트번호 */
	private String portNumber = null;
	/** 단말(OS계정을 구별하기 위한 값 */
	private String deviceId = null;
	/** 단말(Provisioning ID를 구별하기 위한 값 */
	private String provisionId = null;
	/** 사용자 ID */
	private String userId = null;
	/** 업로드될 파일 경로 */
	private String filePath = null;
	/** 파일설명 */
	private String fileDescription = "";
	/** ENCRYPT 파라메터의 암호화 여부 */
	private boolean paramEncrypted = false;
	/** EncodingCode **/
	private String encodeCode = null;
	/** ENCRYPT 파라메터의 eKeyType */
	private String eKeyType = "0";
	/** 전달 받은 키 Object */
	private Object[] keyResult = new Object[3];
	/** dataType **/
	private String dataType = null;
	/** 업로드 제한 사용 여부 */
	private boolean limitFileSize = true;
	/** 최대 파일 업로드 허용량 */
	private int maxFileSize = 100 * 1024 * 1024;
	/** Context main 패키지명 */
	private String packageName = null;

	String externalStorageState = Environment.getExternalStorageState();
	String externalStorageDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	String rootDir = Environment.getRootDirectory().getAbsolutePath();
	String dataDir = Environment.getDataDirectory().getAbsolutePath();
	String downloadCacheDir = Environment.getDownloadCacheDirectory()
			.getAbsolutePath();

	/** Logging java class. 개별 어플리케이션 자동 로그 **/
	Class<?> msgClass = null;
	/**
	 * Filled reflectively in onPreExecute and reused in onPostExecute; if the lookup fails they
	 * stay null, the later invoke throws, and the catch there only logs.
	 */
	Method msgSetMethod = null;
	Method getJsonMethod = null;

	/**
	 * The optional logger's class, its debug(String, Object) and its error(String, Object)
	 * methods, resolved by name in onPreExecute.
	 */
	Class<?> loggerClass = null;
	Method loggerDebugMethod = null;
	Method loggerErrorMethod = null;

	/** FileUploadTask **/
	private FileUploadTask uploadTask = null;
	/** FileUploadResponseListener **/
	private FileUploadResponseListener responseListener = null;
	/** FileUploadManager **/
	private FileUploadManager uploadManager = null;
	/** IProgressListener **/
	private IProgressListener progressListener;

	/** 단말정보 */
	private ServiceBrokerMobileInfo mobileInfo = new ServiceBrokerMobileInfo();

	/** 단말정보 */
	private DeviceIdManager deviceInfoHelper = new DeviceIdManager();

	/******************* Log 관련 변수 ********************/

	/** ServiceBroker 디버그 모드 여부 */
	private boolean debugMode = false;
	/** 단말 타임아웃 시간 */
	private int timeoutMillis = 30 * 1000;

	/**
	 * The listener may be null; both onPostExecute and onCancelled check it before calling
	 * receive.
	 */
	public FileUploadLib(FileUploadResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	private void applyBrokerParams(FileTransferInfo brokerRequest) {
		/** 요청 구분자 */
		if (brokerRequest.getRequestId() != null)
			this.requestId = brokerRequest.getRequestId();

		/** 서비스 타입 */
		if (brokerRequest.getsType() != null)
			this.serviceType = brokerRequest.getsType();

		/** 연결방식 (HTTP or HTTPS) */
		if (brokerRequest.getConnectionType() != null)
			this.connectionType = brokerRequest.getConnectionType();

		/** IP주소 */
		this.ipAddress = (brokerRequest.getIpAddress() != null) ? brokerRequest
				.getIpAddress() : "127.0.0.1";

		/** CONTEXT */
		this.contextUrl = (brokerRequest.getContextUrl() != null) ? brokerRequest
				.getContextUrl() : "semp";

		/** 포트번호 */
		if (brokerRequest.getPortNumber() != null)
			this.portNumber = brokerRequest.getPortNumber();
		else if (connectionType.toLowerCase().equals("http"))
			this.portNumber = "80";
		else if (connectionType.toLowerCase().equals("https"))
			this.portNumber = "443";
		/** 사용자ID */
		if (brokerRequest.getUserId() != null)
			this.userId = brokerRequest.getUserId();
		// With no deviceId, it falls back to the MAC address, then the mobile number, then "". The
		// local mobileInfo here shadows the field of the same name.
		if (brokerRequest.getDeviceId() != null)
			this.deviceId = brokerRequest.getDeviceId();
		else if (brokerRequest.getDeviceId() == null) {
			ServiceBrokerMobileInfo mobileInfo = new ServiceBrokerMobileInfo();
			if (mobileInfo.getMacAddress() != null)
				this.deviceId = mobileInfo.getMacAddress();
			else if (mobileInfo.getMobileNumber() != null)
				this.deviceId = mobileInfo.getMobileNumber();
			else
				this.deviceId = "";
		}
		// eKeyType stays "0" unless given; only "1" sends the task through the key-file branch.
		if (brokerRequest.getEkeyType() != null)
			this.eKeyType = brokerRequest.getEkeyType();

		/** 프로비저닝 으로부터 발급받은 ID */
		this.provisionId = deviceInfoHelper.getDeviceId();
		// A null or empty id from DeviceIdManager becomes "" and is then replaced by deviceId, so
		// provisionId ends up non-null whenever deviceId is.
		if (provisionId == null)
			provisionId = "";

		if (provisionId.equals(""))
			provisionId = deviceId;

		/** applicationId 검출 */
		packageName = mobileInfo.getPackageName();
		// This package name is later hashed with SHA-256 and sent encrypted as the appId header.
		if (packageName == null)
			packageName = "com.lansabex.mobile.servicebrokerLib";

		/** ServiceBroker Debug 모드 검출 */
		ServiceBrokerMobileInfo mobileInfo = new ServiceBrokerMobileInfo();
		// debugMode gates all the verbose Log.i output in the task, including the header values.
		this.debugMode = mobileInfo.isDebugMode();

		/** maxFileSize */
		if (brokerRequest.getFileTransferMaxSize() != null
				&& brokerRequest.getFileTransferMaxSize() != "") {
			try {
				// The request gives the limit in megabytes, e.g. "5" becomes 5 * 1024 * 1024 =
				// 5242880 bytes. A value that fails to parse restores the 100 MiB default of
				// 104857600 bytes.
				this.maxFileSize = Integer.parseInt(brokerRequest
						.getFileTransferMaxSize()) * 1024 * 1024;
			} catch (Exception e) {
				if (this.debugMode)
					Log.i(logTag, "fileTransferMaxSize type transfer failed");
				this.maxFileSize = 100 * 1024 * 1024;
			}
		}
		/** fileDescription */
		if (brokerRequest.getFileDescription() != null)
			this.fileDescription = brokerRequest.getFileDescription();
		/** 업로드 파일 경로 */
		if (brokerRequest.getFileName() != null)
			this.filePath = brokerRequest.getFileName();
		/** dataType */
		this.dataType = (brokerRequest.getDataType() != null) ? brokerRequest
				.getDataType() : "xml";

		// A new task is created per request. The thread-pool executor lets several uploads run at
		// once instead of queueing on AsyncTask's serial executor.
		uploadTask = new FileUploadTask();
		uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * cancel(true) interrupts the worker. The send loop checks isCancelled() after each chunk and
	 * skips the trailer and response. AsyncTask then calls onCancelled instead of onPostExecute.
	 */
	public void cancelRequest() {
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
	}

	/**
	 * Missing string extras arrive as null, which applyBrokerParams turns into defaults or leaves
	 * unset for the task's null checks.
	 */
	public void fileUploadRequest(Intent intent) {
		FileTransferInfo brokerRequest = new FileTransferInfo();
		BaseBundle extra = intent.getExtras();

		brokerRequest.setRequestId(intent
				.getStringExtra("requestId"));
		brokerRequest.setsType(intent
				.getStringExtra("sType"));
		brokerRequest.setConnectionType(intent
				.getStringExtra("connectionType"));
		brokerRequest.setIpAddress(intent
				.getStringExtra("ipAddress"));
		brokerRequest.setPortNumber(intent
				.getStringExtra("portNumber"));
		brokerRequest.setContextUrl(intent
				.getStringExtra("contextUrl"));
		brokerRequest.setUserId(intent
				.getStringExtra("userId"));
		brokerRequest.setDeviceId(intent
				.getStringExtra("deviceId"));
		brokerRequest.setDataType(intent
				.getStringExtra("dataType"));
		brokerRequest.setFileName(intent
				.getStringExtra("fileName"));
		brokerRequest.setFileDescription(intent
				.getStringExtra("fileDescription"));
		brokerRequest.setFileTransferMaxSize(intent
				.getStringExtra("fileTransferMaxSize"));
		brokerRequest.setEkeyType(intent
				.getStringExtra("eKeyType"));

		// These three extras may arrive as String or as typed values; any other type is ignored
		// and the current field value kept.
		Object timeoutInterval = extra
				.get("timeoutInterval");
		Object fileTransferUseLimit = extra
				.get("fileTransferUseLimit");
		Object paramEncrypted = extra
				.get("paramEncrypted");

		if (timeoutInterval != null) {
			if (timeoutInterval instanceof String) {
				// A non-numeric String throws NumberFormatException out of this method before any
				// task is started.
				this.timeoutMillis = Integer.parseInt((String) timeoutInterval);
			} else if (timeoutInterval instanceof Integer) {
				this.timeoutMillis = (Integer) timeoutInterval;
			}
		}
		if (fileTransferUseLimit != null) {
			if (fileTransferUseLimit instanceof String) {
				// Boolean.parseBoolean returns true only for "true", ignoring case; any other text
				// disables the size limit.
				this.limitFileSize = Boolean
						.parseBoolean((String) fileTransferUseLimit);
			} else if (fileTransferUseLimit instanceof Boolean) {
				this.limitFileSize = (Boolean) fileTransferUseLimit;
			}
		}
		if (paramEncrypted != null) {
			if (paramEncrypted instanceof String) {
				this.paramEncrypted = Boolean
						.parseBoolean((String) paramEncrypted);
			} else if (paramEncrypted instanceof Boolean) {
				this.paramEncrypted = (Boolean) paramEncrypted;
			}
		}
		// Runs last because it starts the task, which reads timeoutMillis, limitFileSize and
		// paramEncrypted as set above.
		applyBrokerParams(brokerRequest);
	}

	/**
	 * The listener is read on the UI thread in onProgressUpdate. Setting it before the request
	 * lets it receive the initial 0 percent.
	 */
	public void setUpdateProgress(IProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Result array layout: [0] Integer result code, [1] String message, [2] request id.
	 * onPostExecute unpacks it in that order.
	 */
	private class FileUploadTask extends AsyncTask<Object, Integer, Object[]> {

		private String tag = null;
		Object msgInstance = null;
		Object loggerInstance = null;
		JSONObject responseJson = null;
		Constructor loggerConstructor = null;

		/**
		 * Override this method to perform a computation on a background thread.
		 * 
		 * @param params
		 *            The parameters of the task.
		 * @return A result, defined by the subclass of this task.
		 * @see #onPreExecute()
		 * @see #onPostExecute
		 * @see #publishProgress
		 */
		@Override
		protected Object[] doInBackground(Object... params) {

			Object[] result = new Object[3];

			/** 요청 구분자 체크 */
			if (requestId == null) {
				// The request id check comes before result[2] is set, so this early return carries
				// no request id.
				result[0] = FileUploadResponseEvent._requestIdNull;
				result[1] = "Request ID is mandatory to upload File";

				return result;
			}
			result[2] = requestId;
			/** IP주소 체크 */
			if (ipAddress == null) {
				result[0] = FileUploadResponseEvent._ipNull;
				result[1] = "IP address must not be null";

				return result;
			}
			/** 사용자ID 체크 */
			if (userId == null) {
				result[0] = FileUploadResponseEvent._userIdNull;
				result[1] = "User ID must not be null";

				return result;
			}
			/** 파일 패스 존재 여부 체크 */
			if (filePath == null) {
				result[0] = FileUploadResponseEvent._fileNull;
				result[1] = "File not found";

				return result;
			}
			// file://******.jpg -> ******.jpg
			if (filePath.indexOf("file://") != -1) {
				filePath = filePath.replace("file://", "");
			}

			File file = new File(filePath);
			/** 파일 존재 여부 체크 */
			if (!file.exists()) {
				result[0] = FileUploadResponseEvent._fileNull;
				result[1] = "File not found";

				return result;
			}
			/** 허용량 초과 여부 체크 */
			if (limitFileSize && (maxFileSize < file.length())) {
				result[0] = FileUploadResponseEvent._exceedFileSize;
				result[1] = "File size exceeds the Limit";

				return result;
			}
			// key path
			if (paramEncrypted) {
				if (eKeyType.equals("1")) {
					Long currentTime = System.currentTimeMillis();
					File keyFile = null;
					// The key file sits under the application path when one is known, otherwise at
					// a fixed path.
					if (mobileInfo.getApplicationPath() != null)
						keyFile = new File(mobileInfo.getApplicationPath()
								+ "/key.dat");
					else
						keyFile = new File("/data/key.dat");

					if(debugMode)
						Log.i(logTag, "path : " + keyFile);

					// key.dat file check
					if (ServiceBrokerFileUtil.isExists(keyFile)) {
						try {
							if (debugMode)
								Log.i(logTag, "key.dat file exist.");

							// resultCode,secretKey,validTime
							keyResult[0] = 0;
							// secretKey;validTime
							keyResult[1] = ServiceBrokerFileUtil
									.inputStreamToString(ServiceBrokerFileUtil
											.getInputStream(keyFile));
							// valid Time Check
							String[] getTime = ((String) keyResult[1])
									.split(";");
							// Drops the trailing newline so Long.parseLong accepts it, e.g.
							// "K;5000\n" gives "5000".
							getTime[1] = getTime[1].replaceAll("\n", "");

							if (debugMode) {
								Log.i(logTag, "currentTime : " + currentTime);
								Log.i(logTag, "validTime : " + getTime[1]);
							}
							// key valid : validTime >= currentTime
							if (Long.parseLong(getTime[1]) >= currentTime) {
								if (debugMode)
									Log.i(logTag, "key.dat is valid.");
							} else {
								if (debugMode)
									Log.i(logTag, "key.dat is expired.");
								try {
									// key date file create
									KeyExchange keyExchange = new KeyExchange();
									keyResult = keyExchange.getSecretKey(
											connectionType, ipAddress,
											portNumber, contextUrl,
											provisionId, userId);

									// A non-zero code from KeyExchange ends the task with
									// KeyExchange's own array as the result.
									if (((Integer) keyResult[0]) != 0) {
										return keyResult;
									}
									// saveKey
									ServiceBrokerFileUtil.saveStringToFile(keyFile,
											(String) keyResult[1]);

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
					} else {
						try {
							if (debugMode)
								Log.i(logTag, "key.dat file No exist.");

							// key date file create
							KeyExchange keyExchange = new KeyExchange();
							keyResult = keyExchange.getSecretKey(connectionType,
									ipAddress, portNumber, contextUrl,
									provisionId, userId);

							if (((Integer) keyResult[0]) != 0) {
								return keyResult;
							}
							// saveKey
							ServiceBrokerFileUtil.saveStringToFile(keyFile,(String) keyResult[1]);

						} catch (IOException e) {
							e.printStackTrace();

							result[0] = FileUploadResponseEvent._unknownError;
							result[1] = "File IOException";

							return result;
						}
					}
					// Keeps only the part before the first ';', the Base64 key text that is
					// decoded when building the cipher stream.
					keyResult[1] = ((String) keyResult[1]).split(";")[0];

					if (debugMode)
						Log.i(logTag, "secretKey loaded");
				}
			}
			// URL
			serverUrl = connectionType + "://" + ipAddress + ":" + portNumber
					+ "/" + contextUrl + "/ws/attach/serviceBrokerFileUpload";

			if (debugMode)
				Log.i(logTag, "URL : " + serverUrl);

			// Declared outside the try so the finally block can close whatever was opened before a
			// failure.
			HttpURLConnection urlConnection = null;
			InputStream bis = null;
			InputStream fis = null;
			CipherInputStream cis = null;
			DataOutputStream dos = null;
			try {
				Log.i(logTag, "File Uploading...");
				// Reports 0 before connecting, so the listener sees the start even if the
				// connection later fails.
				publishProgress(0);
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary = "sempTransfer";

				URL url = new URL(serverUrl);

				// The case-insensitive match means "HTTPS" also gets the custom SSL socket factory
				// from ServiceBrokerSocketFactory, together with the platform's default hostname
				// verifier.
				if (connectionType.toLowerCase().equals("https")) {
					ServiceBrokerSocketFactory sslHelper = new ServiceBrokerSocketFactory();
					HttpsURLConnection https = (HttpsURLConnection) url
							.openConnection();
					https.setSSLSocketFactory(sslHelper
							.createSocketContext().getSocketFactory());
					https.setHostnameVerifier(HttpsURLConnection
							.getDefaultHostnameVerifier());
					urlConnection = https;
				} else {
					urlConnection = (HttpURLConnection) url.openConnection();
				}

				fis = new FileInputStream(filePath);
				// When encrypted, the bytes sent are the cipher stream's output; the key comes
				// from the key file for eKeyType "1".
				if (paramEncrypted) {
					if (eKeyType.equals("1"))
						cis = CryptoUtils
								.getCipherInputStream(fis, Base64.decode(
										(String) keyResult[1],
										Base64.DEFAULT));
					else
						cis = CryptoUtils
								.getCipherInputStream(fis);
					bis = cis;
				} else {
					bis = fis;
				}
				// setting
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setRequestMethod("POST");
				// Chunked streaming sends the body as it is written, without buffering the whole
				// file or knowing its length in advance.
				urlConnection.setChunkedStreamingMode(1024);
				urlConnection.setRequestProperty("Connection", "close");

				urlConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				// Each identity value is passed through CryptoUtils.getEncryptedText before it
				// becomes a header. appId is the SHA-256 of the package name, encrypted the same
				// way.
				urlConnection.setRequestProperty("userId",
						CryptoUtils
								.getEncryptedText(userId));
				urlConnection.setRequestProperty("deviceId",
						CryptoUtils
								.getEncryptedText(deviceId));
				urlConnection.setRequestProperty("provisionId",
						CryptoUtils
								.getEncryptedText(provisionId));
				urlConnection
						.setRequestProperty(
								"appId",
								CryptoUtils
										.getEncryptedText(CryptoUtils
												.getSHA256(packageName)));
				urlConnection.setRequestProperty("serviceType", serviceType);
				// eKeyType is sent as a header only for "1". Type "0" is signalled by
				// paramEncrypted "Y" alone.
				if (paramEncrypted) {
					urlConnection
							.setRequestProperty("paramEncrypted", "Y");
					if (eKeyType.equals("1")) {
						urlConnection.setRequestProperty("eKeyType", "1");
						if(debugMode)
							Log.i(logTag,"eKeyType : 1");
					}else if (eKeyType.equals("0")){
						if(debugMode)
							Log.i(logTag,"eKeyType : 0");
					}
				}
				urlConnection.setRequestProperty("fileUploadRequestId",
						requestId);
				urlConnection.setConnectTimeout(timeoutMillis);
				urlConnection.setReadTimeout(timeoutMillis);
				// Only dataType "xml", the applyBrokerParams default, asks for XML; "json" and any
				// other value ask for JSON.
				if (dataType != null
						&& dataType
								.equals("xml"))
					urlConnection
							.setRequestProperty("Accept", "application/xml");
				else if (dataType != null
						&& dataType
								.equals("json"))
					urlConnection.setRequestProperty("Accept",
							"application/json");
				else
					urlConnection.setRequestProperty("Accept",
							"application/json");

				// A fresh code is fetched per upload and sent in the enCode header.
				encodeCode = ServiceBrokerMethods.getEncryptionCode();
				urlConnection.setRequestProperty("enCode", encodeCode);

				if (debugMode) {
					Log.i(logTag, "encode : " + encodeCode);
					Log.i(logTag, "userId : " + userId);
					Log.i(logTag, "serviceType : " + serviceType);
					Log.i(logTag, "deviceId : " + deviceId);
					Log.i(logTag, "provisionId : " + provisionId);
					Log.i(logTag, "paramEncrypted : " + paramEncrypted);
					Log.i(logTag,"appId : "+packageName+" : "
							+ CryptoUtils
									.getSHA256(packageName));
				}

				// totalSize is the plain file length and is used only for the progress percentage.
				int totalSize = (int) file.length();

				// getOutputStream opens the connection, so unreachable hosts and timeouts surface
				// here and map to the catch blocks below.
				dos = new DataOutputStream(urlConnection.getOutputStream());
				// Writes the multipart preamble "--sempTransfer", the disposition header and a
				// blank line. The name and description are URL-encoded in UTF-8, e.g. "my
				// file.jpg" becomes "my+file.jpg", so quotes and semicolons cannot break the
				// header.
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"fileUpload\";fileName=\""
						+ URLEncoder.encode(file.getName(), "UTF-8")
						+ "\";fileDescription=\""
						+ URLEncoder.encode(fileDescription, "UTF-8")
						+ "\";fileSize=\""
						+ file.length()
						+ "\"" + lineEnd);
				dos.writeBytes(lineEnd);

				// Copies in 1024-byte chunks. Progress is sendLen * (100.0 / totalSize), e.g. 2048
				// of 4096 bytes gives 50. An empty file reads -1 at once, so no division by zero
				// is reached.
				byte[] buffer = new byte[1024];
				int sendLen = 0;
				while (true) {
					int len = bis.read(buffer);
					// Checking isCancelled() between chunks bounds how much is sent after
					// cancelRequest to one more chunk.
					if (len == -1 || isCancelled())
						break;
					dos.write(buffer, 0, len);
					sendLen += len;
					publishProgress((int) (sendLen * (100.0 / totalSize)));
				}

				// The closing "\r\n--sempTransfer--\r\n" is written only for an uncancelled
				// upload, and only then is the response read.
				if (isCancelled() == false) {
					dos.writeBytes(lineEnd);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					dos.flush();

					Log.i(logTag, "File is written");

					// getResponseCode blocks until the server answers, within the read timeout.
					int responseCode = urlConnection.getResponseCode();
					if (debugMode)
						Log.i(logTag, "Response Code : " + responseCode);

					// This local shadows the field. The server's echoed id, when present, replaces
					// result[2] for the FileUploadManager notification.
					String requestId = urlConnection.getHeaderField("fileUploadRequestId");
					if(requestId != null)
						result[2] = urlConnection.getHeaderField("fileUploadRequestId");

					// A resultCode header overrides result[0]. Code 15 makes
					// KeyExchange.resetKeyStore run. A positive code returns at once with
					// resultMessage as the text, null if that header is absent. Zero or negative
					// codes fall through to the body read, which overwrites both slots. Parse
					// errors are logged and the body is still read.
					if(urlConnection.getHeaderField("resultCode") != null){
						try {
							if(urlConnection.getHeaderField("resultCode")!=null)
								result[0] = Integer.parseInt(urlConnection.getHeaderField("resultCode"));
							if (Integer.parseInt(urlConnection.getHeaderField("resultCode")) == 15) {
								if (debugMode)
									Log.i(logTag, "ErrorCode 15, restKeyStore");
								KeyExchange keyExchange = new KeyExchange();
								keyExchange.resetKeyStore();
							}
							if(urlConnection.getHeaderField("resultMessage")!=null)
								result[1] = urlConnection.getHeaderField("resultMessage");
							// a positive result code from the server ends the request without reading the body
							if(result[0] != null && ((Integer) result[0]) > 0 ){
								return result;
							}
						}catch (Exception e){
							Log.e(logTag, "Error during retrieving headers : "+e.getMessage() + " / "+e.getClass().getSimpleName());
							StackTraceElement[] trace = e.getStackTrace();
							for(int i=0;i<trace.length;i++){
								Log.e(logTag, trace[i].toString());
							}
						}
					}
					// For codes of 400 or more, HttpURLConnection.getInputStream throws, so the
					// error stream is read instead.
					BufferedReader in = new BufferedReader(new InputStreamReader(responseCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream(),"UTF-8"));
					StringBuffer sb = new StringBuffer();
					// Reads the whole body one character at a time into sb until end of stream.
					while(true){
						int next = in.read();
						if(next == -1){
							break;
						}
						sb.append((char)next);
					}
					String resp = sb.toString();
					// HTTP 200 maps to _success with the body as the message. Any other status
					// becomes the result code itself, e.g. 500 gives result[0] = 500.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						result[0] = FileUploadResponseEvent._success;
						result[1] = resp;
						publishProgress(100);
					}else {
						result[0] = responseCode;
						result[1] = resp;
					}
					in.close();
				}
			}catch (final UnknownHostException e) {
				result[0] = FileUploadResponseEvent._serverNotFound;
				result[1] = "Server Not Found";
			}catch (final ConnectException e) {
				result[0] = FileUploadResponseEvent._connectionTimeout;
				result[1] = "Connection operation timed out";
			}catch (final SocketTimeoutException e) {
				result[0] = FileUploadResponseEvent._connectionTimeout;
				result[1] = "Connection operation timed out";
			}catch (Exception e) {
				StackTraceElement[] trace = e.getStackTrace();
				for(int i=0;i<trace.length;i++){
					Log.e(logTag, trace[i].toString());
				}
				result[0] = FileUploadResponseEvent._unknownError;
				result[1] = "Unknown error from SB : "+e.getMessage() + " / "+e.getClass().getSimpleName() + "\n";
				trace = e.getStackTrace();
				for(int i=0;i<trace.length;i++){
					result[1] = result[1] + trace[i].toString() + "\n";
				}
			}finally {
				// bis is the same object as cis or fis, so one of them is closed twice. Every
				// exception from closing is discarded.
				try{
					if (dos != null) dos.close();
					if (bis != null) bis.close();
					if (cis != null) cis.close();
					if (fis != null) fis.close();
					if (urlConnection != null) urlConnection.disconnect();
				}catch (Exception e) {}
			}
			// On cancellation this array is still returned, but AsyncTask delivers onCancelled
			// instead of onPostExecute.
			return result;
		}

		/** 실행 중지 요청이 들어왔을 때 실행할 작업 */
		@Override
		protected void onCancelled() {
			Log.i(logTag, "STOP_FileUploadLib");

			// The event carries the request id field. This path does not notify FileUploadManager.
			FileUploadResponseEvent e = new FileUploadResponseEvent(FileUploadResponseEvent._cancel, "The transfer has been canceled", requestId);
			if (responseListener != null) {
				responseListener.receive(e);
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// A null code, as from paths that never set result[0], counts as 0, which the logging
			// below treats as success.
			int resultCode = 0;
			if (result[0] != null) {
				resultCode = (Integer) result[0];
			}
			String resultMessage = (String) result[1];
			String requestId = (String) result[2];
			Log.i(logTag, "END_FileUploadLib");
			// The listener gets the request id field, while FileUploadManager gets result[2],
			// which may hold the server's echoed id.
			FileUploadResponseEvent e = new FileUploadResponseEvent(
					resultCode, resultMessage, FileUploadLib.this.requestId);

			if (responseListener != null) {
				responseListener.receive(e);

				// FileUploadManager 호출
				uploadManager = FileUploadManager.getInstance();
				uploadManager.notifyEvent(requestId, FileUploadManager.EVENT_COMPLETE);
			}
			try {
				this.finalize();
			} catch (Throwable t) {
				Log.i(logTag, t.getMessage());
			}

			/** Log Event */
			try {
				/** online Log */
				msgInstance = msgSetMethod.invoke(msgInstance, "", serviceType, "", connectionType, "RP", "", ""+resultCode, resultMessage);
				getJsonMethod = msgInstance.getClass().getMethod("getJson");
				JSONObject msgObj = (JSONObject) getJsonMethod
						.invoke(msgInstance);

				if (resultCode == 0) {
					loggerDebugMethod.invoke(loggerInstance, "sb log - fileUpload rs. ok ("
							+ FileUploadLib.this.requestId + ", " + filePath + ")", msgObj);
				} else {
					loggerErrorMethod.invoke(loggerInstance, "sb log - fileUpload rs. fail ("
							+ FileUploadLib.this.requestId + ", " + filePath + ")", msgObj);
				}

			} catch (Exception e1) {
				Log.e(logTag, "sb log - fileUpload rs. Fail to make msg instance (" +  FileUploadLib.this.requestId + ", " + filePath + ")");
			}
		}

		/** This method is invoked on the UI thread before the task is executed. */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and looks up the optional logger and Msg
			// classes by name. If they are absent, the fields stay null and only an error line is
			// logged; the upload proceeds regardless.
			Log.i(logTag, "START_FileUploadLib");
			/** Log Event */
			try {
				loggerClass = Class.forName("com.lansabex.mobile.semp.client.log.SempLogger");
				if (loggerClass != null) {
					loggerConstructor = loggerClass.getConstructor(String.class);
					loggerInstance = loggerConstructor
							.newInstance(FileUploadLib.class.getName());

					loggerDebugMethod = loggerInstance.getClass().getMethod("debug",
							new Class<?>[] { String.class, Object.class });

					loggerErrorMethod = loggerInstance.getClass().getMethod("error",
							new Class<?>[] { String.class, Object.class });
				}

			} catch (Exception e) {
			}
			/** /Log Event */

			/** Log Event */
			try {
				msgClass = Class.forName("com.lansabex.mobile.semp.client.log.Msg");
				msgInstance = msgClass.newInstance();
				msgSetMethod = msgInstance.getClass().getMethod("set",
						new Class<?>[] { String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class });

				/** online Log */
				msgInstance = msgSetMethod.invoke(msgInstance, "", serviceType, "", connectionType, "RQ", "", "", "");
				getJsonMethod = msgInstance.getClass().getMethod("getJson");
				responseJson = (JSONObject) getJsonMethod.invoke(msgInstance);

				loggerDebugMethod.invoke(loggerInstance, "sb log - fileUpload rq. ("
						+ FileUploadLib.this.requestId + ", " + filePath + ")", responseJson);

			} catch (Exception e) {
				Log.e(logTag, "sb log - fileUpload rq. Fail to make new instance (" + FileUploadLib.this.requestId + ", " + filePath + ")");
			}
			/** /Log Event */
		}

		/** Runs on the UI thread after publishProgress(Progress...) is invoked. */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the percentage from publishProgress: 0 at start, then per chunk, then
			// 100 after an HTTP 200.
			if (progressListener != null) {
				ProgressEvent e = new ProgressEvent(values[0]);
				progressListener.setUpdate(e);
			}
		}
	}
}
