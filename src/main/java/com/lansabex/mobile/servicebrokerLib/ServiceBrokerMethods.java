/*
 * Builds a hex token by AES-encrypting the current time in milliseconds, written as a decimal
 * string. The key is made once at class load from CryptoUtils.getType1(128), and its string bytes
 * become the AES key. Any failure is logged and gives null.
 */
package com.lansabex.mobile.servicebrokerLib;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.lansabex.mobile.servicebrokerLib.util.CryptoUtils;

public class ServiceBrokerMethods {

	private static final String encryptionKey = createKey();

	private static String createKey() {
		String result = CryptoUtils.getType1(128);
		return result;
	}

	public static String getEncryptionCode() {
		String temp = String.valueOf(System.currentTimeMillis());
		SecretKeySpec keySpec = new SecretKeySpec(encryptionKey.getBytes(), "AES");
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encrypted = cipher.doFinal(temp.getBytes());
			StringBuffer encryptedHexValue = new StringBuffer(encrypted.length * 2);
			for (int i = 0; i < encrypted.length; i++) {
				// The "0" prefix and the last-two-characters cut pad each byte to two digits: 0x0a
				// becomes "a", then "0a", then "0a"; 0xff becomes "0ff", then "ff".
				String tempHexStr = "0" + Integer.toHexString(encrypted[i] & 0x00ff);
				encryptedHexValue.append(tempHexStr.substring(tempHexStr.length() - 2));
			}
			return encryptedHexValue.toString();
		} catch (Exception e) {
			Log.e("ServiceBroker Methods", e.getMessage());
			return null;
		}
	}

}
