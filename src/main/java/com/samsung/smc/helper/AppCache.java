/*
 * Holds process-wide login state in one lazily created singleton: an in-memory string map, the
 * access key and initialization vector passed to AesCipher, the login key and a few flags. The
 * login key lives in memory and, as AesCipher output, in PrefsHelper's user preferences.
 * getLoginKey decrypts the stored copy on demand and setLoginKey writes it back. setAccessKey must
 * be called before either of them, since both pass accessKey to the cipher.
 */
package com.samsung.smc.helper;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.smc.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.common.AesCipher;
import app.common.SmcLog;

public class AppCache {
	/**
	 * ConcurrentHashMap rejects null keys and values, so a null key in either accessor, or a null
	 * value in putCache, throws NullPointerException.
	 */
	private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
	/**
	 * Read and reset by SMCWebView.loadUrl, which clears the WebView cache once when this is true.
	 */
	private boolean cacheInitNeeded; //캐쉬 만료 여부
	private String accessKey; //로그인 키 암호화 키
	private byte[] appInitVector; //앱 고유키(초기화)
	private boolean blockedUser; //비정상 단말여부
	private String imCode;
	private String loginKey; //로그인 키
	private String validVersion; //앱 업데이트가능한 버전

	/**
	 * The holder class is initialized on the first getInstance call, giving a single lazily built
	 * instance without explicit locking.
	 */
	private static class InstanceHolder {
		public static AppCache instance = new AppCache();
	}

	public static AppCache getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Any of the listed cipher exceptions is printed and turned into null, which getLoginKey then
	 * treats like an empty key.
	 */
	private String decrypt(String base64, String accessKey, byte[] appInitVector) {
		SmcLog.info("CACHE", "dcrt");
		try {
			return AesCipher.decrypt(base64, true, accessKey, appInitVector);
		} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void clearCache() {
		SmcLog.info("CACHE", "clearCache");
		cache.clear();
	}

	/**
	 * The bytes of the app_init_v string resource are read once. A fresh copy is returned on every
	 * call, so callers cannot alter the cached array.
	 */
	public byte[] getAppInitVector(Context context) {
		SmcLog.info("CACHE", "getAI");
		if (appInitVector == null) {
			appInitVector = context.getString(R.string.app_init_v).getBytes();
		}

		byte[] buffer = new byte[appInitVector.length]; 
		System.arraycopy(appInitVector, 0, buffer, 0, appInitVector.length);

		return buffer;
	} 

	public String getAccessKey() {
		SmcLog.info("CACHE", "getAK");
		return this.accessKey;
	}

	public String getCache(String key) {
		SmcLog.info("CACHE", "getCache");
		return this.cache.get(key);
	}

	public String getLoginKey(Context context) {
		SmcLog.info("CACHE", "getLK");
		// Loads from preferences only when auto login is on and no key is in memory. A stored
		// value that is missing, fails to decrypt or decrypts to empty leaves the key empty, and
		// the stored copy is then overwritten with an empty string.
		if (PrefsHelper.isAutoLoginEnabled(context) && TextUtils.isEmpty(loginKey)) {
			String base64 = PrefsHelper.getLoginKey(context);
			if (!TextUtils.isEmpty(base64)) {
				SmcLog.debug("CACHE", "ENC LOGIN KEY : " + base64);
				loginKey = decrypt(base64, accessKey, getAppInitVector(context));
				SmcLog.debug("CACHE", "LOGIN KEY : " + (TextUtils.isEmpty(loginKey) ? "empty" : "****"));
			}

			if (TextUtils.isEmpty(loginKey)) {
				PrefsHelper.setLoginKey(context, "");
			}
		}
		SmcLog.debug("CACHE", "LOGIN KEY : " + (TextUtils.isEmpty(loginKey) ? "empty" : "****"));
		return loginKey;
	}

	public String getValidVersion() {
		SmcLog.info("CACHE", "getValidVersion");
		return validVersion;
	}

	public boolean isBlockedUser() {
		SmcLog.info("CACHE", "isBlockedUser");
		return this.blockedUser;
	}

	public boolean isLoginKeySet(Context context) {
		boolean isSet = false;

		// The in-memory key is checked first. Otherwise getLoginKey is tried, which may decrypt
		// and cache the stored key as a side effect.
		if (!TextUtils.isEmpty(loginKey)) {
			isSet = true;
		} else if (PrefsHelper.isAutoLoginEnabled(context) && !TextUtils.isEmpty(getLoginKey(context))) {
			isSet = true;
		}
		SmcLog.info("CACHE", "isLK : " + isSet);

		return isSet;
	}

	public boolean isCacheInitNeeded() {
		return cacheInitNeeded;
	}

	public void setAccessKey(String key) {
		SmcLog.info("CACHE", "setAK");
		this.accessKey = key;
	}

	public void setBlockedUser(boolean blockedUser) {
		SmcLog.info("CACHE", "setBlockedUser");
		this.blockedUser = blockedUser;
	}

	public void putCache(String key, String value) {
		SmcLog.info("CACHE", "setCache");
		this.cache.put(key, value);
	}

	public void setImCode(String imCode) {
		SmcLog.info("CACHE", "setIM");
		this.imCode = imCode;
	}

	public void setLoginKey(Context context, String loginKey) {
		SmcLog.info("CACHE", "setLK");

		this.loginKey = loginKey;
		SmcLog.debug("CACHE", "LOGIN KEY : " + (TextUtils.isEmpty(loginKey) ? "empty" : "****"));
		// Persists when auto login is on, and also whenever the new key is empty, so clearing the
		// key overwrites the stored copy even with auto login off.
		if (PrefsHelper.isAutoLoginEnabled(context) || TextUtils.isEmpty(loginKey)) {
			try {
				String base64 = AesCipher.encrypt(loginKey, true, accessKey, getAppInitVector(context));
				SmcLog.debug("CACHE", "ENC LOGIN KEY : " + base64);
				PrefsHelper.setLoginKey(context, base64);
			} catch (UnsupportedEncodingException | NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
				e.printStackTrace();
			}
		}
	}

	public void setCacheInitNeeded(boolean cacheInitNeeded) {
		this.cacheInitNeeded = cacheInitNeeded;
	}

	public void setValidVersion(String versionName) {
		SmcLog.info("CACHE", "setValidVersion");
		this.validVersion = versionName;
	}
}
