/*
 * Holds one side of a Diffie-Hellman agreement and the AES key derived from it, then uses that key
 * for AES-GCM messages. Calls must follow one order. getPublicKeyBytes generates the key pair and
 * keeps the private key. getSceretKey combines that private key with the server public key and
 * keeps the resulting SecretKey, and only after that can encryptMessage and decryptMessage work.
 * Every method catches its checked failures, prints them and returns null.
 */
package com.lansabex.mobile.servicebrokerLib.crypt;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.GCMParameterSpec;

/*
 * SB mobile암호연동구간 
 */
public class ServiceBrokerKeyAgreement {
	
	private BigInteger p; //Prime(소수)
	private BigInteger g; //Generator
	/**
	 * The private value length in bits, passed to DHParameterSpec.
	 */
	private int l;
	private PrivateKey privateKey;
	private SecretKey secretKey;
	
	public ServiceBrokerKeyAgreement(BigInteger prime, BigInteger generator, int length){
		this.p = prime;
		this.g = generator;
		this.l = length;
	}
	
	//대칭키를 이용하여 복호화. The message starts with its 12-byte GCM nonce.
	public String decryptMessage(byte[] encryptedMessage){
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes are the nonce and the tag is 128 bits, so a valid input is at
			// least 28 bytes long; a tampered message fails authentication, and the method returns
			// null.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, encryptedMessage, 0, 12));
			byte[] decryptMessage = cipher.doFinal(encryptedMessage, 12, encryptedMessage.length - 12);
			return new String(decryptMessage);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException | InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	//대칭키를 이용하여 암호화. A fresh 12-byte GCM nonce goes before the ciphertext.
	public byte[] encryptMessage(String message){
		try {
			byte[] nonce = new byte[12];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, nonce));
			byte[] encryptMessage = cipher.doFinal(message.getBytes("UTF-8"));
			// The output is the nonce, then the ciphertext with the 16-byte tag appended: a 5-byte
			// message yields 12 + 5 + 16 = 33 bytes, which is the form decryptMessage expects.
			return ByteBuffer.allocate(nonce.length + encryptMessage.length).put(nonce).put(encryptMessage).array();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException | UnsupportedEncodingException
				| IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) { 
			e.printStackTrace();
		} 
		return null;
		
	}
	
	//DeviceKey 공개키 생성.
	public byte[] getPublicKeyBytes() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            // Each call makes a new key pair and replaces the stored private key, so it must not
            // be called again between sending the public key and calling getSceretKey.
            keyGen.initialize( new DHParameterSpec(this.p, this.g, this.l));
            KeyPair keyPair = keyGen.generateKeyPair();
            this.privateKey = keyPair.getPrivate();
            
            PublicKey publicKey = keyPair.getPublic();
            return publicKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
        }
        return null;
    }
    
    public String getSceretKey(byte[] serverPublicKey) {
        try {
        	
            // The server key must be an X.509-encoded DH public key in the same group as the
            // parameters on this side.
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(serverPublicKey);
            KeyFactory keyFact = KeyFactory.getInstance("DH");
            PublicKey publicKey = keyFact.generatePublic(x509EncodedKeySpec);

            KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
            keyAgreement.init(this.privateKey);
            keyAgreement.doPhase(publicKey, true);
            
            // encryptMessage and decryptMessage use this SecretKey, not the truncated bytes
            // returned below.
            this.secretKey = keyAgreement.generateSecret("AES");
            
            int keySize = 32;
            ByteBuffer baSecretKey = ByteBuffer.allocate(keySize);
            // Copies the first 32 bytes of the encoded secret; if the secret is shorter, put
            // throws an IndexOutOfBoundsException, which the catch clauses below do not cover.
            baSecretKey.put(this.secretKey.getEncoded(), 0, keySize);
            byte[] key = baSecretKey.array();
            int start = baSecretKey.arrayOffset() + baSecretKey.position();
            int end = baSecretKey.arrayOffset() + baSecretKey.limit();
            Arrays.copyOfRange(key, start, end);
            
            // The 32 bytes become 44 Base64 characters, and Base64.DEFAULT adds a trailing
            // newline.
            String secretKeyStr = Base64.encodeToString(key, Base64.DEFAULT);

            return secretKeyStr;
            
        } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
        } catch (InvalidKeySpecException e) {
                e.printStackTrace();
        } catch (InvalidKeyException e) {
                e.printStackTrace();
        }
        return null;
    }

}
