/*
 * Provides AES encryption and decryption for strings, byte arrays and streams, plus SHA-256 hex
 * hashing. The default key is read once, when the class is initialised, from
 * EncryptedSharedPreferences through the context held by ServiceBrokerMobileInfo. Each overload
 * chain turns a String key into bytes with String.getBytes and ends in a byte-array method that
 * builds a fresh Cipher per call. The text variants add hex encoding on output and hex decoding on
 * input, two lowercase digits per byte.
 */
package com.lansabex.mobile.servicebrokerLib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utils for ServiceBroker
 */
public class CryptoUtils {
	
	/**
	 * Declared before secretKey so it exists when getType1 runs during static initialisation;
	 * reordering these fields would make readEncryptedPrefs read null.
	 */
	private static ServiceBrokerMobileInfo mobileInfo = new ServiceBrokerMobileInfo();

	/**
	 * Computed once per class load from the second '&'-separated stored value. Later changes to
	 * the stored preference do not reach this field, and the context must be available before
	 * CryptoUtils is first touched.
	 */
	private static final String secretKey = getType1(256);
	
	/**
	 * Opens or creates the "secret_shared_prefs" file with a master key from the Android keystore
	 * and returns the "p1" entry. Errors propagate to getType1, which logs them.
	 */
	private static String readEncryptedPrefs() throws IOException, GeneralSecurityException {
		String fileName = "secret_shared_prefs";
		String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
		Context context = mobileInfo.getContext();
		SharedPreferences prefs = EncryptedSharedPreferences.create(fileName, masterKeyAlias, context,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		return prefs.getString("p1", "");
	}

	public static CipherInputStream getCipherInputStream(InputStream in)
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		return getCipherInputStream(in, secretKey.getBytes());
	}
	
	/**
	 * The cipher is set to ENCRYPT_MODE, so bytes read from the returned stream are the encrypted
	 * form of in. An AES key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
	 */
	public static CipherInputStream getCipherInputStream(InputStream in, byte[] key) 
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException 
	{
		SecretKeySpec secKey = new SecretKeySpec( key , "AES");
		Cipher mCipher = Cipher.getInstance("AES");
		mCipher.init(Cipher.ENCRYPT_MODE, secKey);
		
		return new CipherInputStream(in, mCipher);
	}
	
	public static CipherOutputStream getCipherOutputStream(OutputStream out) 
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		return getCipherOutputStream(out, secretKey.getBytes());
	}
	
	/**
	 * The cipher is set to DECRYPT_MODE, so bytes written to the returned stream are decrypted
	 * before reaching out.
	 */
	public static CipherOutputStream getCipherOutputStream(OutputStream out, byte[] key)
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		SecretKeySpec secKey = new SecretKeySpec( key , "AES");
		Cipher mCipher = Cipher.getInstance("AES");
		mCipher.init(Cipher.DECRYPT_MODE, secKey);
		
		return new CipherOutputStream(out, mCipher);
	}
	
	public static String getDecryptedText(String encryptedText) throws UnsupportedEncodingException,
		InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getDecryptedText(secretKey, encryptedText);
	}
	
	public static String getDecryptedText(String secretKey, String encryptedText) 
		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getDecryptedText(secretKey.getBytes(), encryptedText);
	}
	
	/**
	 * Decodes the hex string and decrypts it.
	 */
	public static String getDecryptedText(byte[] secretKey, String encryptedText) 
		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// Each pair of hex digits becomes one byte, so a trailing odd character is ignored. For
		// example, "ff" parses to 255 and casts to byte -1.
		int len = encryptedText.length()/2;
		 byte[] source = new byte[len];
		 
		 for (int i = 0; i < len; i++) {
			 source[i] = (byte)Integer.parseInt(encryptedText.substring(i*2, i*2+2), 16);
		 }
		
		return new String(getDecryptedText(secretKey, source), "UTF-8");
	}
	
	public static byte[] getDecryptedText(String secretKey, byte[] encryptedText) 
		throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getDecryptedText(secretKey.getBytes(), encryptedText);
	}
	
	public static byte[] getDecryptedText(byte[] encryptedText) 
	throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getDecryptedText(secretKey, encryptedText);
	}
	
	public static byte[] getDecryptedText(byte[] secretKey, byte[] encryptedText) 
		throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec secKey = new SecretKeySpec( secretKey , "AES");
		// The bare "AES" transformation leaves mode and padding to the provider default, so the
		// encrypt side must use the same transformation string.
		Cipher mCipher = Cipher.getInstance("AES");
		mCipher.init(Cipher.DECRYPT_MODE, secKey);
		
        return mCipher.doFinal(encryptedText);
	}
	
	public static String getEncryptedText(String decryptedText) throws UnsupportedEncodingException,
		InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getEncryptedText(secretKey, decryptedText);
	}
	
	public static String getEncryptedText(String secretKey, String decryptedText) 
		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getEncryptedText(secretKey.getBytes(), decryptedText);
	}
	
	/**
	 * Encrypts the text and returns it as a hex string.
	 */
	public static String getEncryptedText(byte[] secretKey, String decryptedText) 
		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] encrypted = getEncryptedText(secretKey, decryptedText.getBytes("UTF-8"));
		
		StringBuffer ret = new StringBuffer(encrypted.length*2);
		
		for (int i=0;i<encrypted.length;i++)
		{
			// Masking with 0xFF and keeping the last two characters pads each byte to two digits:
			// byte -1 gives "0ff", then "ff", and byte 10 gives "0a".
			String tmp = "0"+Integer.toHexString(0xFF & encrypted[i]);
			ret.append(tmp.substring(tmp.length()-2));
		}
		
		return ret.toString();
	}
	
	public static byte[] getEncryptedText(String secretKey, byte[] decryptedText) 
		throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getEncryptedText(secretKey.getBytes(), decryptedText);
	}
	
	public static byte[] getEncryptedText(byte[] decryptedText) 
		throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		return getEncryptedText(secretKey, decryptedText);
	}
	
	public static byte[] getEncryptedText(byte[] secretKey, byte[] decryptedText) 
		throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec secKey = new SecretKeySpec( secretKey , "AES");
		Cipher mCipher = Cipher.getInstance("AES");
		mCipher.init(Cipher.ENCRYPT_MODE, secKey);
		
        return mCipher.doFinal(decryptedText);
	}
	
	/**
	 * SHA 256 Hash Algorithm
	 */
	public static String getSHA256(String param) {
		MessageDigest sh;
		String SHA = null;
		try {
            sh = MessageDigest.getInstance("SHA-256");
            // param.getBytes uses the platform default charset, and a null param throws
            // NullPointerException because only NoSuchAlgorithmException is caught.
            sh.update(param.getBytes());
            byte byteData[] = sh.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // 0x0a becomes "10a" and then "0a". The result is 64 characters.
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            SHA = sb.toString();
            
		} catch (NoSuchAlgorithmException e) {
            SHA = null;
            e.printStackTrace();
		}
		return SHA;
	}


	/**
	 * Reads the stored key value, which holds two keys separated by '&'.
	 *
	 * case len=128 first key
	 * case len=256 second key
	 * otherwise the whole stored value
	 */
	public static String getType1(int len) {
		String key = "";
		try {
			String stored = readEncryptedPrefs();
			key = stored;
		}catch (Exception e){
			e.printStackTrace();
			Log.e("Get Key Failed",e.getMessage());
		}

		// With a stored value of "a&b", 128 returns "a" and 256 returns "b". Without '&', 128
		// still returns the whole value as element 0, and 256 falls through to return it whole.
		String[] twoKeys = key.split("&");
		if (len == 128){
			return twoKeys[0];
		}
		else if (len == 256 && twoKeys.length > 1){
			return twoKeys[1];
		}
		else{
			return key;
		}
	}
}
