/*
 * Sends one POST request to a service-broker server on a background thread and passes the outcome
 * to a ResponseListener as a ResponseEvent. request(Intent) copies the intent extras into fields,
 * fills in defaults, builds the target URL and starts a RequestTask. doInBackground reads those
 * shared fields. Where the settings call for it, it gets a time-limited key from key.dat or a
 * KeyExchange, then encrypts, compresses, checksums and writes the parameters, and decodes the
 * reply in reverse order. Every outcome travels as a three-slot array: result code, message and
 * raw body bytes. The task's pre and post hooks also log the request and response through logger
 * and message classes found by reflection, when those classes are present.
 */
package com.lansabex.mobile.servicebrokerLib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.lansabex.mobile.servicebrokerLib.connection.ServiceBrokerSocketFactory;
import com.lansabex.mobile.servicebrokerLib.crypt.KeyExchange;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;
import com.lansabex.mobile.servicebrokerLib.event.ResponseListener;
import com.lansabex.mobile.servicebrokerLib.util.CryptoUtils;
import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerCompression;
import com.lansabex.mobile.servicebrokerLib.util.DeviceIdManager;
import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerFileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Each request's settings live in mutable instance fields, and every call to request overwrites
 * them before starting a new task, so one instance serves one request at a time.
 */
public class ServiceBrokerLib {

	private ResponseListener listener;
	private String tag = this.getClass().getSimpleName();
	/**
	 * Only MODE_INTENT is assigned by readIntentExtras. doInBackground also branches on the other
	 * two modes when it builds the service id and the body.
	 */
	public final String MODE_INTENT = "INTENT";
	public final String MODE_URL = "URL";
	public final String MODE_AUTHENTICATION = "AUTHENTICATION";
	private String mode;
	private String parameters;
	private String serviceCode = null;
	private String serviceType = null;
	private String dataType = null;
	private String userId;
	private String ipAddress = null;
	private String portNumber = null;
	private String connectionType = null;
	private String contextUrl = null;
	private String host = null;
	private String port = null;
	private String options;
	private String password;
	private String token;
	private String mobileNumber;
	private String deviceId = null;
	private String provisionId = null;
	private String appId = null;
	private String url;
	private String eKeyType;
	
	/**
	 * A new code is fetched for every request and sent as the enCode header. It is also mixed into
	 * the advanced key, so the reply must be decrypted by the same task run that sent it.
	 */
	private String encryptionCode = null;
	private boolean paramEncrypted = false;
	private boolean useAdvancedKey = false;
	/**
	 * Compression is on by default, so bodies are deflated unless the paramCompressed extra turns
	 * it off.
	 */
	private boolean paramCompressed = true;
	private boolean debugMode = false;
	/**
	 * 30 * 1000 = 30000 ms, used as both the connect timeout and the read timeout.
	 */
	private int timeoutInterval = 30 * 1000;
	
	private String sslLevel = null;

	private RequestTask task = null;
	/**
	 * Holds the status and key text from a KeyExchange or from key.dat. Slot 0 is the status and
	 * slot 1 the text. After the key step, slot 1 holds only the Base64 key, which encrypts the
	 * body and decrypts the reply.
	 */
	private Object[] secretResult = new Object[3];

	private ServiceBrokerMobileInfo mobileInfo = null;
	private DeviceIdManager deviceInfo = null;
	
	/**
	 * These reflective handles are filled in onPreExecute and stay null when the classes cannot be
	 * loaded, so every call through them sits inside a try block.
	 */
	Class<?> msgClass = null;
	Method msgSetMethod = null;
	Method getJsonMethod = null;
	
	Class<?> loggerClass = null;
	Method debugMethod = null;
	Method errorMethod = null;
	
	public ServiceBrokerLib() {
		mobileInfo = new ServiceBrokerMobileInfo();
		deviceInfo = new DeviceIdManager();
	}

	/**
	 * This constructor also writes to encrypted shared preferences, so it can throw the IO and
	 * security exceptions raised while creating the master key.
	 */
	public ServiceBrokerLib(ResponseListener listener) throws IOException, GeneralSecurityException {
		mobileInfo = new ServiceBrokerMobileInfo();
		deviceInfo = new DeviceIdManager();
		this.listener = listener;
		this.storeSecretPreferences();
	}
	
	/**
	 * Joins two Base64 fragments and decodes them with Base64.DEFAULT. The result becomes the part
	 * before the "&" in the stored preference value.
	 */
	private String getFirstPrefsPart() {
		StringBuilder firstpart = new StringBuilder();
		firstpart.append("U0JFbmNyeXB0");
		firstpart.append("aW9uX0tleQ==");
		return new String(Base64.decode(firstpart.toString(), Base64.DEFAULT));
	}
	
	/**
	 * Built the same way as the first part; its result becomes the part after the "&".
	 */
	private String getSecondPrefsPart() {
		StringBuilder secondpart = new StringBuilder();
		secondpart.append("U0VSVklDRUJST0tFUl9QQVJB");
		secondpart.append("TUVURVJFTkNSWVBURUQ=");
		return new String(Base64.decode(secondpart.toString(), Base64.DEFAULT));
	}

	/**
	 * Runs the request off the main thread: onPreExecute logs the request, doInBackground does all
	 * network and crypto work and returns the three-slot array, and onPostExecute delivers it to
	 * the listener on the main thread.
	 */
	private class RequestTask extends AsyncTask<Object, Void, Object[]> {

		
		/**
		 * Set in onPreExecute to a UUID without dashes (32 hex characters). It is sent as the
		 * sempRequestId header and used in both log messages, so a request and its response can be
		 * matched.
		 */
		private String requestId = null;
		
		Object msg = null;
		Object logger = null;
		JSONObject logJson = null;
		Constructor loggerConstructor = null;
		
		@Override
		protected Object[] doInBackground(Object... params) {

			// Slot 0 is the result code, slot 1 the message or decoded body, and slot 2 the raw
			// response bytes. The negative codes below are local errors; non-negative codes come
			// from the server or from HTTP.
			Object[] data = new Object[3];
			HttpURLConnection connection = null;

			if (userId == null) {
				data[0] = -102;
				data[1] = "User ID must not be null";
				return data;
			}

			if (mode.equals(MODE_INTENT)) {
				if (serviceCode == null) {
					data[0] = -103;
					data[1] = "Service Code must not be null";
					return data;
				}
				if (host == null) {
					data[0] = -104;
					data[1] = "IP address must not be null";
					return data;
				}
			}

			// A stored key is needed only when encryption is on, the advanced key is off and the
			// key type is "1".
			if (paramEncrypted == true && useAdvancedKey == false && eKeyType.equals("1")) {
				FileNotFoundException e = null;
				IOException ie = null;
				long currentTimeMillis = System.currentTimeMillis();
				File file;

				// The key file sits in the application path when one is known, otherwise at a
				// fixed path under /data.
				if (mobileInfo.getApplicationPath() != null)
					file = new File(mobileInfo.getApplicationPath() + "/key.dat");
				else
					file = new File("/data/key.dat");

				if (debugMode)
					Log.i(tag, "path : " + file);

				// key.dat holds "<secretKey>;<validUntilMillis>"
				if (ServiceBrokerFileUtil.isExists(file)) {
					try {

						if (debugMode)
							Log.i(tag, "key.dat file exist.");

						// The status is marked 0 before reading, so a valid file leaves a success
						// status together with its text.
						secretResult[0] = 0;
						secretResult[1] = ServiceBrokerFileUtil.inputStreamToString(ServiceBrokerFileUtil.getInputStream(file));
						// The stored text is "<key>;<validUntilMillis>". Line breaks are stripped
						// from the time part before parsing; for example "k;5000\n" gives keys[1]
						// = "5000".
						String[] keys = ((String)secretResult[1]).split(";");
						keys[1] = keys[1].replaceAll("\n", "");

						if (debugMode) {
							Log.i(tag, "currentTime : " + currentTimeMillis);
							Log.i(tag, "validTime : " + keys[1]);
						}

						// The key has expired when its validity time is earlier than now; with
						// "k;5000" and now = 6000 a new key is exchanged and written over the
						// file.
						if (Long.parseLong(keys[1]) < currentTimeMillis) {

							if (debugMode)
								Log.i(tag, "key.dat is expired.");

							try {
								KeyExchange keyExcg = new KeyExchange();
								secretResult = keyExcg.getSecretKey(connectionType, host, port, contextUrl, provisionId, userId);

								// A non-zero status from the exchange becomes the task result
								// directly, so the exchange's own code and message reach the
								// listener.
								if ((int)secretResult[0] != 0)
									return secretResult;

								ServiceBrokerFileUtil.saveStringToFile(file, (String)secretResult[1]);
							} catch (IOException iee2) {
								Log.e(tag, "Error Occured : " + iee2.getMessage() + " / " + iee2.getClass().getSimpleName());
								StackTraceElement[] stacks = iee2.getStackTrace();
								for (int i = 0; i < stacks.length; i++) {
									Log.e(tag, stacks[i].toString());
								}
								// -109 is the generic failure code; its message carries the
								// exception text and every stack frame, one per line.
								data[0] = -109;
								data[1] = "Unknown error from SB : " + iee2.getMessage() + " / " + iee2.getClass().getSimpleName() + "\n";
								stacks = iee2.getStackTrace();
								for (int i = 0; i < stacks.length; i++) {
									data[1] += stacks[i].toString() + "\n";
								}
								return data;
							}

						} else {
							if (debugMode)
								Log.i(tag, "key.dat is valid.");
						}

					} catch (FileNotFoundException fle) {
						// A read error is only recorded and printed below. The request then
						// continues with whatever secretResult already holds.
						e = fle;
					} catch (IOException iee) {
						ie = iee;
					}
				} else {
					try {

						if (debugMode)
							Log.i(tag, "key.dat file No exist.");

						// With no key file, a key is always exchanged first and saved, in the same
						// "<key>;<validUntilMillis>" form that the file branch reads.
						KeyExchange keyExcg = new KeyExchange();
						secretResult = keyExcg.getSecretKey(connectionType, host, port, contextUrl, provisionId, userId);

						if ((int)secretResult[0] != 0)
							return secretResult;

						ServiceBrokerFileUtil.saveStringToFile(file, (String)secretResult[1]);
					} catch (IOException iee2) {
						Log.e(tag, "Error Occured : " + iee2.getMessage() + " / " + iee2.getClass().getSimpleName());
						StackTraceElement[] stacks = iee2.getStackTrace();
						for (int i = 0; i < stacks.length; i++) {
							Log.e(tag, stacks[i].toString());
						}
						data[0] = -109;
						data[1] = "Unknown error from SB : " + iee2.getMessage() + " / " + iee2.getClass().getSimpleName() + "\n";
						stacks = iee2.getStackTrace();
						for (int i = 0; i < stacks.length; i++) {
							data[1] += stacks[i].toString() + "\n";
						}
						return data;
					}
				}

				if (e != null)
					e.printStackTrace();
				if (ie != null)
					ie.printStackTrace();

				// Keeps only the key before the ";" (for example "k;5000" becomes "k"). This
				// applies whether the text came from the file or from a fresh exchange.
				secretResult[1] = ((String)secretResult[1]).split(";")[0];
			}

			try {
				String requestUrl = null;
				// The URL is parsed before any mode logic, so a malformed URL falls to the outer
				// catch and yields -109.
				URL request = new URL(url);

				if (mode.equals(MODE_AUTHENTICATION)) {
					requestUrl = "_authentication";
					serviceType = "admin";
				} else if (mode.equals(MODE_INTENT)) {
					requestUrl = serviceCode;
				} else {
					// In URL mode the URL is given a trailing slash, then sliced: the service id
					// lies between "/getService/" (12 characters) and the last slash, and the type
					// between "/ws/" (4 characters) and "/getService/". For
					// ".../semp/ws/abc/getService/S1" this gives "S1" and "abc".
					if (url.lastIndexOf("/") + 1 != url.length())
						url += "/";

					requestUrl = url.substring(url.lastIndexOf("/getService/") + 12, url.lastIndexOf("/"));
					serviceType = url.substring(url.lastIndexOf("/ws/") + 4, url.lastIndexOf("/getService/"));
				}

				// Any protocol other than HTTP is opened as HTTPS and given the socket factory
				// built by ServiceBrokerSocketFactory.
				if ("HTTP".equalsIgnoreCase(request.getProtocol())) {
					
					Log.i(tag, "http");
					connection = (HttpURLConnection) request.openConnection();
				} else {
					
					Log.i(tag, "https");
					
					ServiceBrokerSocketFactory ssl = new ServiceBrokerSocketFactory();
					connection = (HttpsURLConnection) request.openConnection();
					((HttpsURLConnection) connection)
							.setSSLSocketFactory(ssl.createSocketContext().getSocketFactory());
					
				}

				// Output must be enabled before the body is written; "Connection: close" stops the
				// connection from being reused after disconnect.
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestMethod("POST");
				connection.setReadTimeout(timeoutInterval);
				connection.setConnectTimeout(timeoutInterval);
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("content-Type", "application/x-www-form-urlencoded");

				if (debugMode) {
					Log.i(tag, "url : " + url);
					Log.i(tag, "timeout Interval : " + timeoutInterval);
				}

				// The identity headers carry the same fields in both branches; only their
				// encryption differs. appId is always sent as its SHA-256 hash, never as plain
				// text.
				if (paramEncrypted) {
					connection.setRequestProperty("userId",
							CryptoUtils.getEncryptedText(userId));
					connection.setRequestProperty("serviceId",
							CryptoUtils.getEncryptedText(requestUrl));
					connection.setRequestProperty("serviceType",
							CryptoUtils.getEncryptedText(serviceType));
					connection.setRequestProperty("deviceId",
							CryptoUtils.getEncryptedText(deviceId));
					connection.setRequestProperty("provisionId",
							CryptoUtils.getEncryptedText(provisionId));
					connection.setRequestProperty("appId",
							CryptoUtils.getEncryptedText(CryptoUtils.getSHA256(appId)));
				} else {
					connection.setRequestProperty("userId", userId);
					connection.setRequestProperty("serviceId", requestUrl);
					connection.setRequestProperty("serviceType", serviceType);
					connection.setRequestProperty("deviceId", deviceId);
					connection.setRequestProperty("provisionId", provisionId);
					connection.setRequestProperty("appId", CryptoUtils.getSHA256(appId));
				}

				connection.setRequestProperty("sempRequestId", requestId);
				encryptionCode = ServiceBrokerMethods.getEncryptionCode();
				connection.setRequestProperty("enCode", encryptionCode);

				if (debugMode) {
					Log.i(tag, "encode : " + encryptionCode);
					Log.i(tag, "userId : " + userId);
					Log.i(tag, "serviceId : " + requestUrl);
					Log.i(tag, "serviceType : " + serviceType);
					Log.i(tag, "deviceId : " + deviceId);
					Log.i(tag, "provisionId : " + provisionId);
					Log.i(tag, "appId : " + appId + " : " + CryptoUtils.getSHA256(appId));

				}

				// An Accept header is sent only for the exact values "xml" and "json"; any other
				// dataType sends none.
				if (dataType != null && dataType.equals("xml")) {
					connection.setRequestProperty("Accept", "application/xml");
				} else if (dataType != null && dataType.equals("json")) {
					connection.setRequestProperty("Accept", "application/json");
				}

				// Non-authentication requests wrap the whole parameter string as one form field,
				// so "a b" becomes "parameters=a+b".
				if (mode.equals(MODE_URL)) {
					parameters = "parameters=" + URLEncoder.encode(parameters, "UTF-8");
				} else if (mode.equals(MODE_INTENT)) {
					// For authentication, the caller's parameter string is kept as given, and the
					// credentials present are appended as URL-encoded form fields.
					if (serviceCode.equals("_authentication")) {
						parameters += "&userId=" + URLEncoder.encode(userId, "UTF-8");
						if (password != null)
							parameters += "&password=" + URLEncoder.encode(password, "UTF-8");
						if (mobileNumber != null)
							parameters += "&mobile=" + URLEncoder.encode(mobileNumber, "UTF-8");
						if (token != null)
							parameters += "&token=" + URLEncoder.encode(token, "UTF-8");
					} else {
						parameters = "parameters=" + URLEncoder.encode(parameters, "UTF-8");
					}
					if (options != null)
						parameters += "&options=" + URLEncoder.encode(options, "UTF-8");
				}

				if (debugMode) {
					Log.i(tag, "parameters : " + parameters);
					Log.i(tag, "msgcsum : " + CryptoUtils.getSHA256(parameters));
				}

				// The checksum is taken over the form text before encryption and compression, so
				// the server can compare it only after undoing both.
				connection.setRequestProperty("msgcsum", CryptoUtils.getSHA256(parameters));

				// Declared outside the encryption block because the reply is decrypted with the
				// same key later. It stays empty when the advanced key is not used.
				String userAdvancedKey = "";
				if (paramEncrypted) {
					connection.setRequestProperty("paramEncrypted", "Y");
					if (useAdvancedKey) {
						connection.setRequestProperty("useAdvancedKey", "Y");
						if (debugMode)
							Log.i(tag, "eKeyType : 0, userAdvancedKey : Y");
						// The advanced key is the Base64 form of userId + serviceCode +
						// serviceType + encryptionCode, cut to its first 32 characters when
						// longer. Because encryptionCode changes on every request, so does this
						// key.
						userAdvancedKey = Base64.encodeToString(
								new StringBuffer().append(userId).append(serviceCode).append(serviceType).append(encryptionCode).toString().getBytes(), Base64.DEFAULT);
						userAdvancedKey = (userAdvancedKey.length() > 32) ? userAdvancedKey.substring(0, 32) : userAdvancedKey;
						parameters = CryptoUtils.getEncryptedText(userAdvancedKey, parameters);
					} 
					else {
						// Type "1" decrypts the body with the stored key decoded from Base64; type
						// "0" calls CryptoUtils with no explicit key.
						if (eKeyType.equals("1")) {
							connection.setRequestProperty("eKeyType", "1");
							if (debugMode)
								Log.i(tag, "eKeyType : 1, userAdvancedKey : N");
							parameters = CryptoUtils.getEncryptedText(Base64.decode((String)secretResult[1], Base64.DEFAULT), parameters);
						} 
						else if (eKeyType.equals("0")) {
							if (debugMode)
								Log.i(tag, "eKeyType : 0, userAdvancedKey : N");
							parameters = CryptoUtils.getEncryptedText(parameters);
						}
					}

					if (debugMode)
						Log.i(tag, "encrypted_parameters : " + parameters);
				}

				if (paramCompressed) {
					connection.setRequestProperty("paramCompressed", "Y");
					// The deflated bytes are carried in a String through ISO-8859-1, which maps
					// each byte value 0–255 to one character, so the writer below can turn them
					// back into the same bytes.
					parameters = new String(ServiceBrokerCompression.deflate(parameters), "iso-8859-1");
					if (debugMode)
						Log.i(tag, "paramCompressed : " + parameters);

					if (debugMode)
						Log.i(tag, "base64_param : " + Base64.encodeToString(parameters.getBytes(), Base64.DEFAULT));
				}
				
				// The writer's charset must match how the body was built: ISO-8859-1 for
				// compressed bytes, UTF-8 for plain text.
				OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), paramCompressed ? "iso-8859-1" : "UTF-8");
				osw.write(parameters);
				osw.flush();
				osw.close();

				// getResponseCode completes the exchange and makes the response headers readable.
				int responseCode = connection.getResponseCode();
				
				if (debugMode)
					Log.i(getClass().getSimpleName(), "Response Code : " + responseCode);
				
				// A resultCode header overrides the slot-0 code. Code 15 resets the key store. A
				// positive code returns at once with the header message and no body; zero or
				// negative codes go on to read the body. Any failure while parsing these headers
				// is only logged.
				if (connection.getHeaderField("resultCode") != null) {
					try {
						if (connection.getHeaderField("resultCode") != null) {
							data[0] = Integer.parseInt(connection.getHeaderField("resultCode"));
						}
						if (Integer.parseInt(connection.getHeaderField("resultCode")) == 15) {
							if (debugMode)
								Log.i(tag, "ErrorCode 15, restKeyStore");
							new KeyExchange().resetKeyStore();
						}
						if (connection.getHeaderField("resultMessage") != null) {
							data[1] = connection.getHeaderField("resultMessage");
						}
						// A positive result code from the server ends the request without reading the body
						if (data[0] != null && (int) data[0] > 0)
							return data;
					} catch (Exception e) {
						Log.e(tag, "Error during retrieving headers : " + e.getMessage() + " / " + e.getClass().getSimpleName());
						StackTraceElement[] stacks = e.getStackTrace();
						for (int i = 0; i < stacks.length; i++) {
							Log.e(tag, stacks[i].toString());
						}
					}
				}

				// The body is read in 1024-byte chunks. The raw bytes always go into slot 2,
				// before any decoding is attempted.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					final InputStream input = connection.getInputStream();
					final ByteArrayOutputStream byteDataOutput = new ByteArrayOutputStream();
					final byte[] literalBuf = new byte[1024];
					for (int readCount = 0; (readCount = input.read(literalBuf)) != -1;) {
						byteDataOutput.write(literalBuf, 0, readCount);
					}

					final byte[] resultByte = byteDataOutput.toByteArray();
					data[2] = resultByte;

					input.close();
					byteDataOutput.close();
					String result = null;
					// Decoding reverses the sending order: the body is inflated first, then
					// decrypted. If inflation fails, the raw bytes are used as text.
					if (connection.getHeaderField("paramCompressed") != null) {
						try {
							if (debugMode)
								Log.i(tag, "Compressed Data");
							result = ServiceBrokerCompression.inflate(resultByte);
						} catch (Exception e) {
							Log.e(tag, "Error during decompressing : " + e.getMessage() + " / " + e.getClass().getSimpleName());
							StackTraceElement[] stacks = e.getStackTrace();
							for (int i = 0; i < stacks.length; i++) {
								Log.e(tag, stacks[i].toString());
							}
							result = new String(resultByte);
						}
					} else {
						result = new String(resultByte);
					}
					
					// The decryption key is chosen from the response headers, not from the request
					// settings: advanced key first, then the stored key when eKeyType is "1", else
					// the default key.
					if (connection.getHeaderField("paramEncrypted") != null) {
						try {
							if (connection.getHeaderField("useAdvancedKey") != null) {
								if (debugMode)
									Log.i(tag, "Encrypted useAdvancedKey");
								result = CryptoUtils.getDecryptedText(userAdvancedKey, result);
							} else if (connection.getHeaderField("eKeyType") != null && connection.getHeaderField("eKeyType").equals("1")) {
								if (debugMode)
									Log.i(tag, "Encrypted eKeyType");
								result = CryptoUtils.getDecryptedText(Base64.decode((String)secretResult[1], Base64.DEFAULT), result);
							} else {
								if (debugMode)
									Log.i(tag, "Normal Encrypted");
								result = CryptoUtils.getDecryptedText(result);
							}
						} catch (Exception e) {
							Log.e(tag, "Error during decrypting : " + e.getMessage() + " / " + e.getClass().getSimpleName());
							StackTraceElement[] stacks = e.getStackTrace();
							for (int i = 0; i < stacks.length; i++) {
								Log.e(tag, stacks[i].toString());
							}
							// A body that cannot be decrypted on an HTTP 200 reply becomes a -109
							// failure, and the raw bytes stay in slot 2.
							data[0] = -109;
							data[1] = "Error during decrypting : " + e.getMessage() + " / " + e.getClass().getSimpleName();
							return data;
						}
					}
					// An OK response always ends with code 0. For example, a resultCode header of
					// -5 set earlier is replaced here.
					data[0] = 0;
					data[1] = result;
				} else {
					// For other statuses the HTTP status becomes the code. A missing error stream
					// is read as an empty body, and the body is decoded like a success body.
					data[0] = responseCode;
					InputStream input = connection.getErrorStream();
					if (input == null)
						input = new ByteArrayInputStream(new byte[0]);
					ByteArrayOutputStream byteDataOutput = new ByteArrayOutputStream();
					byte[] literalBuf = new byte[1024];
					for (int readCount = 0; (readCount = input.read(literalBuf)) != -1;) {
						byteDataOutput.write(literalBuf, 0, readCount);
					}

					try {
						final byte[] resultByte = byteDataOutput.toByteArray();
						data[2] = resultByte;

						input.close();
						byteDataOutput.close();
						String result = null;
						if (connection.getHeaderField("paramCompressed") != null) {
							try {
								if (debugMode)
									Log.i(tag, "Compressed Data");
								result = ServiceBrokerCompression.inflate(resultByte);
							} catch (Exception e) {
								Log.e(tag, "Error during decompressing : " + e.getMessage() + " / " + e.getClass().getSimpleName());
								StackTraceElement[] stacks = e.getStackTrace();
								for (int i = 0; i < stacks.length; i++) {
									Log.e(tag, stacks[i].toString());
								}
								result = new String(resultByte);
							}
						} else {
							result = new String(resultByte);
						}

						if (connection.getHeaderField("paramEncrypted") != null) {
							try {
								if (connection.getHeaderField("useAdvancedKey") != null) {
									if (debugMode)
										Log.i(tag, "Encrypted useAdvancedKey");
									result = CryptoUtils.getDecryptedText(userAdvancedKey, result);
								} else if (connection.getHeaderField("eKeyType") != null && connection.getHeaderField("eKeyType").equals("1")) {
									if (debugMode)
										Log.i(tag, "Encrypted eKeyType");
									result = CryptoUtils.getDecryptedText(Base64.decode((String)secretResult[1], Base64.DEFAULT), result);
								} else {
									if (debugMode)
										Log.i(tag, "Normal Encrypted");
									result = CryptoUtils.getDecryptedText(result);
								}
							} catch (Exception e) {
								Log.e(tag, "Error during decrypting : " + e.getMessage() + " / " + e.getClass().getSimpleName());
								StackTraceElement[] stacks = e.getStackTrace();
								for (int i = 0; i < stacks.length; i++) {
									Log.e(tag, stacks[i].toString());
								}
							}
						}

						data[1] = result;
					} catch (Exception e) {
						Log.e(tag, "Error Occured : " + e.getMessage() + " / " + e.getClass().getSimpleName());
						StackTraceElement[] stacks = e.getStackTrace();
						for (int i = 0; i < stacks.length; i++) {
							Log.e(tag, stacks[i].toString());
						}
						// Only the message is replaced; slot 0 keeps the HTTP status.
						data[1] = "Connection error";
					}
				}
			} catch (Exception e) {
				Log.e(tag, "Error Occured : " + e.getMessage() + " / " + e.getClass().getSimpleName());
				StackTraceElement[] stacks = e.getStackTrace();
				for (int i = 0; i < stacks.length; i++) {
					Log.e(tag, stacks[i].toString());
				}
				
				// Network exceptions map to fixed codes: -108 for an unknown host, -100 for a
				// refused connection and -107 for a timeout. Anything else becomes -109 with its
				// stack trace.
				if (e instanceof UnknownHostException) {
					data[0] = -108;
					data[1] = "Server Not Found";
				} else if (e instanceof ConnectException) {
					data[0] = -100;
					data[1] = "Connection is not Connected";
				} else if (e instanceof SocketTimeoutException) {
					data[0] = -107;
					data[1] = "Connection operation timed out";
				} else {
					data[0] = -109;
					data[1] = "Unknown error from SB : " + e.getMessage() + " / " + e.getClass().getSimpleName() + "\n";
					stacks = e.getStackTrace();
					for (int i = 0; i < stacks.length; i++) {
						data[1] += stacks[i].toString() + "\n";
					}
				}
			} finally {
				// The connection is disconnected on every path, including early returns from
				// inside the try block.
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception ignored) {
					}
				}
			}

			return data;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// A missing code is reported as 0, and slot 2 is attached only when bytes were read.
			int resultCode = 0;
			if (result[0] != null)
				resultCode = (int) result[0];
			String resultMessage = (String) result[1];

			Log.i(tag, "Finishing Service Broker");

			ResponseEvent event = new ResponseEvent(resultCode, resultMessage);
			if (result[2] != null)
				event.setResultBytes((byte[]) result[2]);

			if (listener != null)
				listener.receive(event);

			try {
				finalize();
			} catch (Throwable e) {
				Log.e(tag, e.getMessage());
			}
			
			try {
				// Logs the response as "RP" with the final code and message. When the reflective
				// classes were not found, this fails and is only logged, so it never affects the
				// listener call made above.
				msg = msgSetMethod.invoke(msg, requestId, serviceType, serviceCode, connectionType, "RP", parameters, resultCode + "", resultMessage);
				getJsonMethod = msg.getClass().getMethod("getJson");
				JSONObject json = (JSONObject) getJsonMethod.invoke(msg);
				if(resultCode == 0)
					debugMethod.invoke(logger, "sb log - http rs. ok", json);
				else
					errorMethod.invoke(logger, "sb log - http rs. fail", json);
				
			} catch (Exception e) {
				Log.e(tag, "sb log - http rs. Fail to make msg instance");
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The logger is optional: if its class or methods are missing, the exception is
			// swallowed and the handles stay null.
			try {
				loggerClass = Class.forName("com.lansabex.mobile.semp.client.log.SempLogger");
				
				if(loggerClass != null) {
					loggerConstructor = loggerClass.getConstructor(String.class);
					logger = loggerConstructor.newInstance(ServiceBrokerLib.class.getName());
					
					debugMethod = logger.getClass().getMethod("debug", String.class, Object.class);
					errorMethod = logger.getClass().getMethod("error", String.class, Object.class);
				}
			} catch (Exception e) {
				
			}
			
			// The id must exist before the request log message below is built and before
			// doInBackground sends it as a header.
			requestId = UUID.randomUUID().toString().replace("-", "");
			
			try {
				msgClass = Class.forName("com.lansabex.mobile.semp.client.log.Msg");
				
				msg = msgClass.newInstance();
				msgSetMethod = msg.getClass().getMethod("set", String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class);
				// Logs the request as "RQ" with the parameters as the caller gave them, because
				// this runs before doInBackground encodes, encrypts or compresses them.
				msg = msgSetMethod.invoke(msg, requestId, serviceType, serviceCode, connectionType, "RQ", parameters, "", "");
				getJsonMethod = msg.getClass().getMethod("getJson");
				
				JSONObject json = (JSONObject) getJsonMethod.invoke(msg);
				debugMethod.invoke(logger, "sb log - http rq.", json);
				
			} catch (Exception e) {
				Log.e(tag, "sb log - http rq. Fail to make msg instance");
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Cancels the running task with interruption; the listener is not called for a cancelled task.
	 */
	public void close() {
		if (task != null)
			task.cancel(true);
	}

	/**
	 * Copies every extra into the shared fields, overwriting values from any earlier request, then
	 * fills in defaults and starts the task.
	 */
	private void readIntentExtras(Intent intent) {
		BaseBundle extra = intent.getExtras();

		parameters = intent.getStringExtra("parameter");
		serviceCode = intent.getStringExtra("sCode");
		serviceType = intent.getStringExtra("sType");
		userId = intent.getStringExtra("userId");
		ipAddress = intent.getStringExtra("ipAddress");
		portNumber = intent.getStringExtra("portNumber");
		connectionType = intent.getStringExtra("connectionType");
		contextUrl = intent.getStringExtra("contextUrl");
		dataType = intent.getStringExtra("dataType");
		options = intent.getStringExtra("option");
		deviceId = intent.getStringExtra("deviceId");
		sslLevel = intent.getStringExtra("SSLLevel");
		eKeyType = intent.getStringExtra("eKeyType");

		// These four extras may arrive as strings or as typed values. Other types are ignored,
		// leaving the previous value in place, and a non-numeric timeout string makes parseInt
		// throw.
		Object timeoutInterval_o = extra.get("timeoutInterval");
		Object paramEncrypted_o = extra.get("paramEncrypted");
		Object paramCompressed_o = extra.get("paramCompressed");
		Object useAdvancedKey_o = extra.get("useAdvancedKey");

		if (timeoutInterval_o != null) {

			if (timeoutInterval_o instanceof String) {
				timeoutInterval = Integer.parseInt((String) timeoutInterval_o);
			} else if (timeoutInterval_o instanceof Integer) {
				timeoutInterval = (int) timeoutInterval_o;
			}
		}

		if (paramEncrypted_o != null) {
			if (paramEncrypted_o instanceof String) {
				paramEncrypted = Boolean.parseBoolean((String) paramEncrypted_o);
			} else if (paramEncrypted_o instanceof Boolean) {
				paramEncrypted = (boolean) paramEncrypted_o;
			}
		}

		if (paramCompressed_o != null) {
			if (paramCompressed_o instanceof String) {
				paramCompressed = Boolean.parseBoolean((String) paramCompressed_o);
			} else if (paramCompressed_o instanceof Boolean) {
				paramCompressed = (boolean) paramCompressed_o;
			}
		}

		if (useAdvancedKey_o != null) {
			if (useAdvancedKey_o instanceof String) {
				useAdvancedKey = Boolean.parseBoolean((String) useAdvancedKey_o);
			} else if (useAdvancedKey_o instanceof Boolean) {
				useAdvancedKey = (boolean) useAdvancedKey_o;
			}
		}

		if (connectionType == null) {
			connectionType = "http";
		}

		host = (ipAddress == null) ? "127.0.0.0" : ipAddress;
		
		// A missing port defaults to 80 for http and 443 for https, matched without regard to
		// case.
		if (portNumber == null) {
			if (connectionType.toLowerCase().equals("http"))
				port = "80";
			else if (connectionType.toLowerCase().equals("https"))
				port = "443";
		} else {
			port = portNumber;
		}

		if (contextUrl == null) {
			contextUrl = "semp";
		}

		if ("_authentication".equals(serviceCode)) {
			url = connectionType + "://" + host + ":" + port + "/" + contextUrl + "/ws/admin/user/authUser";
			password = intent.getStringExtra("password");
			mobileNumber = intent.getStringExtra("mobileNumber");
			token = intent.getStringExtra("token");
		} else {
			url = connectionType + "://" + host + ":" + port + "/" + contextUrl + "/ws/" + serviceType + "/getService/" + serviceCode + "/";

		}

		// The key type defaults to "0", the default-key branch in doInBackground.
		if (eKeyType == null) {
			eKeyType = "0";
		}
		debugMode = mobileInfo.isDebugMode();

		// With no deviceId extra, the device id falls back to the MAC address, then to the mobile
		// number, then to "".
		if (deviceId == null) {
			if (mobileInfo.getMacAddress() != null)
				deviceId = mobileInfo.getMacAddress();
			else if (mobileInfo.getMobileNumber() == null)
				deviceId = "";
			else
				deviceId = mobileInfo.getMobileNumber();
		}

		// An empty or null provisioning id is replaced by the device id, so the provisionId header
		// always has a value.
		provisionId = deviceInfo.getDeviceId();
		if (provisionId == null)
			provisionId = "";
		
		if(provisionId.equals("")){
			
			Log.i(tag, "Use the deviceID instead of the provisionID");
			provisionId = deviceId;
		}

		appId = mobileInfo.getPackageName();
		if (appId == null)
			appId = "com.lansabex.mobile.servicebrokerLib";

		// Null parameters become "" so that URL encoding and the checksum in doInBackground have
		// text to work on.
		if (parameters == null) {
			parameters = "";
		}

		Log.i(tag, "Starting Service Broker by Intent.");

		// Only http and https start a task; any other connection type returns without calling the
		// listener.
		if (connectionType.equalsIgnoreCase("http") || connectionType.equalsIgnoreCase("https")) {

			mode = MODE_INTENT;

			task = new RequestTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	/**
	 * Returns at once; the result arrives later through the listener on the main thread.
	 */
	public void request(Intent intent) {
		readIntentExtras(intent);
	}

	/**
	 * Stores the two decoded parts joined by "&" under the key "p1" in an encrypted preferences
	 * file. apply() writes asynchronously, so the value may not be on disk when the constructor
	 * returns.
	 */
	private void storeSecretPreferences() throws IOException, GeneralSecurityException {
		SharedPreferences mSharedPreferences = EncryptedSharedPreferences.create("secret_shared_prefs",
				MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), mobileInfo.getContext(),
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		String saveInfo = getFirstPrefsPart() + "&" + getSecondPrefsPart();
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("p1", saveInfo);
		editor.apply();
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getTimeoutInterval() {
		return timeoutInterval;
	}

	/**
	 * A timeoutInterval extra in the next request overrides the value set here.
	 */
	public void setTimeoutInterval(int timeoutInterval) {
		this.timeoutInterval = timeoutInterval;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * A paramEncrypted extra in the next request overrides the value set here.
	 */
	public void setParamEncrypted(boolean isEnabled) {
		paramEncrypted = isEnabled;
	}
}
