/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode, carries the ciphertext as Base64, and
 * derives a hex key string from an integer index. encrypt and decrypt both build their Cipher
 * through init, which uses the key string's UTF-8 bytes directly as the AES key. A key from
 * generateAppKey is 32 ASCII characters and so gives a 32-byte key. The caller supplies the IV and
 * must pass the same key and IV to both sides. The class keeps no state between calls.
 */
package app.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding over Base64 text, and the access key made from the server's key
 * index.
 */
public final class AesCipher {
    /**
     * With PKCS5 padding the ciphertext is always a whole number of 16-byte blocks. For example, 5
     * bytes of text become 16 bytes, which encode as 24 Base64 characters.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The access key for a key index: the first 32 hex digits of SHA-256 over the index, so the
     * same index always gives the same 32-byte key.
     */
    public static String generateAppKey(int keyIndex) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hashed text is the fixed prefix followed by the index in decimal, so index 3
            // hashes "smc-app-key:3".
            byte[] hash = digest.digest(("smc-app-key:" + keyIndex).getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            // Only the first 16 of the 32 hash bytes are used. Each prints as two lowercase hex
            // digits, giving 32 characters; & 0xff keeps every value in 0..255 so no byte prints
            // as more than two digits.
            for (int i = 0; i < 16; i++) {
                key.append(String.format("%02x", hash[i] & 0xff));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // SHA-256 and UTF-8 are required on every Java platform, so these checked exceptions
            // are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static Cipher init(int mode, String key, byte[] iv) throws UnsupportedEncodingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // A null key fails here with InvalidKeyException before any Cipher is created.
        if (key == null) {
            throw new InvalidKeyException("no key");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's byte length must be 16, 24 or 32, or init throws InvalidKeyException. The IV
        // must be 16 bytes for CBC, or init throws InvalidAlgorithmParameterException.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Encrypts text; the result is Base64, on one line when noWrap is true.
     */
    public static String encrypt(String text, boolean noWrap, String key, byte[] iv) throws UnsupportedEncodingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException {
        byte[] encrypted = init(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
        // Base64.DEFAULT inserts line breaks into long output, while NO_WRAP keeps the whole
        // ciphertext on one line.
        return Base64.encodeToString(encrypted, noWrap ? Base64.NO_WRAP : Base64.DEFAULT);
    }

    /**
     * Decrypts Base64 text made by encrypt with the same key and IV.
     */
    public static String decrypt(String base64, boolean noWrap, String key, byte[] iv) throws UnsupportedEncodingException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException {
        // A wrong key or IV usually shows up as BadPaddingException from doFinal, since the
        // padding at the end no longer checks out.
        byte[] encrypted = Base64.decode(base64, noWrap ? Base64.NO_WRAP : Base64.DEFAULT);
        return new String(init(Cipher.DECRYPT_MODE, key, iv).doFinal(encrypted), "UTF-8");
    }
}
