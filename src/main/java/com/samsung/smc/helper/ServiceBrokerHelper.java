/*
 * Sends requests to a remote service through a broker library and reports each result through
 * ResponseCallback. request builds an Intent of connection settings, a normalized service code and
 * the JSON parameters. sendRequest then creates a fresh ServiceBrokerLib whose listener maps
 * result code 0 to onSuccess and any other code to onFailure. A null response, or an exception
 * while sending, becomes onFailure with a locally built event carrying -109. The latest broker,
 * request tag and start time are kept in fields, so cancel and later log lines refer to the most
 * recent request.
 */
package com.samsung.smc.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.samsung.smc.R;
import com.samsung.smc.SMCApplication;
import com.lansabex.mobile.servicebrokerLib.ServiceBrokerLib;
import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;
import com.lansabex.mobile.servicebrokerLib.event.ResponseListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

import app.common.SmcLog;

public class ServiceBrokerHelper {
	private String connectionType = "http";
	/**
	 * Sent as the timeoutInterval extra. This and connectionType must be set before request is
	 * called to affect that request.
	 */
	private int timeoutInterval = 30000;
	private long startTime; 
	private String requestName; 
	private ServiceBrokerLib broker;

	/**
	 * Splits before each uppercase letter and keeps the first two characters of each piece,
	 * lowercased, padding one-letter pieces with 0. For example getUserInfo becomes geusin and
	 * getA becomes geA0. The result is used only in log lines.
	 */
	private String abbreviate(String value) {
		String[] words = value.split("(?=\\p{Lu})");
		String result = "";
		for(String word : words) {
			if (TextUtils.isEmpty(word)) {
				continue;
			}
			if (word.length() >= 2) {
				result += word.substring(0, 2).toLowerCase();
			} else {
				result += word + "0";
			}
		}
		return result;
	}

	private String getSempPort(Context context) {
		return context.getString(R.string.semp_port);
	}

	private void onRequestError(String api, ResponseCallback callback) {
		SmcLog.warn("HELPER", "Exception " + this.requestName + " -" + this.startTime + "-");
		SmcLog.debug("HELPER", api + " unknown error occured!!!");
		callback.onFailure(new ResponseEvent(-109, "unknown error occured!!!"));
	}
	
	private void sendRequest(final String api, Intent intent, final ResponseCallback callback) throws IOException, GeneralSecurityException {
		new ServiceBrokerMobileInfo(SMCApplication.getAppContext());
		// Each call replaces broker, so cancel closes only the newest one.
		broker = new ServiceBrokerLib(new ResponseListener() {
			@Override
			public void receive(ResponseEvent responseEvent) {
				if (responseEvent == null) {
					SmcLog.debug("HELPER", api + " responseEvent is null!!");
					SmcLog.warn("HELPER", "RSP " + ServiceBrokerHelper.this.requestName + "[null] -" + ServiceBrokerHelper.this.startTime + "-");
					onRequestError(api, callback);
					return;
				}
				SmcLog.info("HELPER", "RSP " + ServiceBrokerHelper.this.requestName + "[" + responseEvent.getResultCode() + "] -" + ServiceBrokerHelper.this.startTime + "-");
				SmcLog.debug("HELPER", api + " resultCode : " + responseEvent.getResultCode());
				SmcLog.debug("HELPER", api + " resultData : " + responseEvent.getResultData());
				if (responseEvent.getResultCode() == 0) {
					callback.onSuccess(responseEvent);
				}else {
					callback.onFailure(responseEvent);
				}
			}
		});	
		broker.request(intent);	
	}	

	public void cancel() {
		if (this.broker != null) {
			SmcLog.warn("HELPER", "cancel " + this.requestName + " -" + this.startTime + "-");
			this.broker.close();
		}
	}

	public String getSempIp(Context context) {
		return context.getString(R.string.semp_ip);
	}

	public void request(Context context, String api, JSONObject params, ResponseCallback callback) {
		this.startTime = System.currentTimeMillis(); 
		this.requestName = abbreviate(api);
		SmcLog.info("HELPER", "REQ " + this.requestName + " -" + this.startTime + "-");

		Intent intent = new Intent();
		intent.putExtra("userId", "admin");
		intent.putExtra("ipAddress", getSempIp(context));
		intent.putExtra("portNumber", getSempPort(context));
		SmcLog.debug("HELPER", "SEMP [ " + getSempIp(context) + ":" +getSempPort(context) + " ]");
		String sCode;
		// Adds the msmc_ prefix unless that text already appears anywhere in the name, so login
		// becomes msmc_login and msmc_login is kept as is.
		if (api.indexOf("msmc_") < 0) {
			sCode = "msmc_" + api;
		}else {
			sCode = api;
		}
		SmcLog.debug("HELPER", "sid : " + sCode);
		intent.putExtra("sCode",sCode);
		intent.putExtra("timeoutInterval", timeoutInterval);
		intent.putExtra("sType","rest");
		intent.putExtra("dataType","json");
		intent.putExtra("paramCompressed", true);
		intent.putExtra("paramEncrypted", true);
		intent.putExtra("connectionType", connectionType);

		try {
			// With null params no parameter extra is sent.
			if (params != null) {
				String paramStr = params.toString();
				SmcLog.debug("HELPER", "[" + api + "] param *** " + paramStr);
				intent.putExtra("parameter", paramStr);
			}
			sendRequest(api, intent, callback);
		} catch (UnsupportedEncodingException | RejectedExecutionException e) {
			// Both catch branches do the same thing, so a failure while sending reaches the
			// callback as onFailure instead of propagating.
			e.printStackTrace();
			onRequestError(api, callback);
		} catch (Exception e) {
			e.printStackTrace();
			onRequestError(api, callback);
		}
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public void setTimeoutInterval(int timeoutInterval) {
		this.timeoutInterval = timeoutInterval;
	}

	public interface ResponseCallback {
		void onSuccess(ResponseEvent responseEvent);
		void onFailure(ResponseEvent responseEvent);
	}
}
