/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. The 128-bit key is the
 * MD5 digest of the passcode's UTF-8 bytes. The constructor builds the key and a single Cipher.
 * encrypt and decrypt each re-initialise that Cipher in their own mode before use, so they can be
 * called in any order. Ciphertext travels as Base64 text, and each caught failure is printed and
 * turned into null.
 */
package com.mibevo.tripe.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptKey {
	/**
	 * Shared by encrypt and decrypt; it stays null if the constructor's setup fails before
	 * getInstance returns.
	 */
	Cipher cipher;
	SecretKeySpec key;
	public static final String encryptionAlgorithm = "AES";
	public static final String cipherMode = "AES/ECB/PKCS5Padding";

	/**
	 * Creates cryptographic machinery for encoding
	 * @param secretPasscode Password to use for seed for key
	 */
	public CryptKey(String secretPasscode) {
		try {
			byte[] bytekey = CryptKey.md5(secretPasscode.getBytes("UTF-8"));
		
			// Truncated byte key
			bytekey = Arrays.copyOf(bytekey, 16);
			
			// The 16-byte digest serves as an AES-128 key, and the same passcode always gives the
			// same key, so another instance built from that passcode can decrypt this one's
			// output.
			key = new SecretKeySpec(bytekey, CryptKey.encryptionAlgorithm);
			cipher = Cipher.getInstance(CryptKey.cipherMode);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encrypt a clear text string
	 * @param clearText
	 * @return An encrypted string in BASE64
	 */
	public String encrypt(String clearText) {
		byte[] cipherBytes = null;
		String base64CipherBytes = null;
		
		try {
			// Re-initialising here resets the shared Cipher after any earlier decrypt call.
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		try {
			cipherBytes = cipher.doFinal(clearText.getBytes("UTF-8"));
			base64CipherBytes = Base64.encode(cipherBytes);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return null;
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// An encoding failure is caught without returning, which leaves cipherBytes null, so this
		// check turns that case into null as well.
		if (cipherBytes==null) {
			return null;
		}
    	
		return base64CipherBytes;
	}

	/**
	 * Decrypt a BASE64 message
	 * @param base64CipherText
	 * @return A string of the decrypted text
	 */
	public String decrypt(String base64CipherText) {
		try {
			// A key from a different passcode typically fails the padding check in doFinal below,
			// which returns null.
			cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		byte[] cipherText = null;
		String clearText = null;

		try {
			cipherText = Base64.decode(base64CipherText);
			// The decrypted bytes are read as UTF-8, the same charset encrypt used for the clear
			// text.
			clearText = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return null;
		} 		

		return clearText;
	}

	/**
	 * Returns the 16-byte MD5 digest of s, or null if s is null or MD5 is unavailable.
	 */
	public static byte[] md5(byte[] s) {
		if (s != null)
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(s);
				return digest.digest();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			}
		else
			return null;
	}
	
	/**
	 * Sends a sample text through encrypt and then decrypt, and prints both results.
	 */
	public static void main(String[] args) {
		CryptKey cryptkey = new CryptKey("SuperDuper");
		String encryptedText = cryptkey.encrypt("Baltimore Ravens");
		String clearText = cryptkey.decrypt(encryptedText);
		
		System.out.println("ClearText: " + clearText + " EncryptedText: "+ encryptedText);
	}

}
