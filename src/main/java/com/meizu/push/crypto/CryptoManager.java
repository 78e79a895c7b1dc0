/*
 * Encrypts and decrypts byte arrays by a CryptoType, using a key that setKey stores in shared
 * static state. Null or empty input comes back as it is, and so does any input of type NONE.
 * Otherwise the call fetches or lazily builds the Cipher for the type. For CRYPTO_NO_KEY it calls
 * the key-less method, and for the keyed types it calls the keyed method with the stored key. The
 * static block loads the native crypto_framwork library that the Cipher classes reach through
 * crypto_framwork.
 */
package com.meizu.push.crypto;

import android.text.TextUtils;

import java.util.HashMap;

public class CryptoManager {
	
	static
	{
		System.loadLibrary("crypto_framwork");
	}
	
	public interface Cipher {

		byte[] encrypt(byte[] key, byte[] input);

		byte[] decrypt(byte[] key, byte[] input);

		byte[] encryptWithoutKey(byte[] input);

		byte[] decryptWithoutKey(byte[] input);

	}

	public enum CryptoType {
		NONE, CRYPTO_NO_KEY, CRYPTO1_WITH_KEY, CRYPTO2_WITH_KEY, CRYPTO3_WITH_KEY;

		/**
		 * Narrows id to a byte, so 0 to 4 map by ordinal and 3 gives CRYPTO2_WITH_KEY, while
		 * negatives and ids of 5 or more give NONE.
		 */
		public static CryptoType fromId(int id) {
			byte typeId = (byte)id;
			if (typeId < NONE.ordinal() || typeId >= CryptoType.values().length)
				return NONE;

			for (CryptoType type : CryptoType.values())
				if (type.ordinal() == typeId)
					return type;

			return NONE;
		}
	}

	private final static HashMap<CryptoType, Cipher> ciphers = new HashMap<CryptoType, Cipher>();
	/**
	 * setKey sets this from the app secret's bytes in the platform default charset, or to null
	 * when the secret is null or empty, and encrypt and decrypt hand it to every keyed cipher.
	 */
	private static byte [] key = null;
	
	public static byte[] encrypt(CryptoType type, byte[] input) {

		if (input == null || input.length == 0) {
			return input;
		}

		byte[] output = input;

		if (type != CryptoType.NONE) {
			Cipher cipher = ciphers.get(type);
			if (cipher == null) {
				cipher = getCipher(type);
			}

			if (type == CryptoType.CRYPTO_NO_KEY) {
				output = cipher.encryptWithoutKey(input);
			} else if (type == CryptoType.CRYPTO1_WITH_KEY
					|| type == CryptoType.CRYPTO2_WITH_KEY
					|| type == CryptoType.CRYPTO3_WITH_KEY) {

				output = cipher.encrypt(key, input);
			} else {
				output = null;
			}
		}
		return output;
	}

	public static byte[] decrypt(CryptoType type, byte[] input) {

		if (input == null || input.length == 0) {
			return input;
		}

		byte[] output = input;

		if (type != CryptoType.NONE) {
			Cipher cipher = ciphers.get(type);
			if (cipher == null) {
				cipher = getCipher(type);
			}

			if (type == CryptoType.CRYPTO_NO_KEY) {
				output = cipher.decryptWithoutKey(input);
			} else if (type == CryptoType.CRYPTO1_WITH_KEY
					|| type == CryptoType.CRYPTO2_WITH_KEY
					|| type == CryptoType.CRYPTO3_WITH_KEY) {

				output = cipher.decrypt(key, input);
			} else {
				output = null;
			}
		}
		return output;
	}

	private static Cipher getCipher(CryptoType cryptoType) {
		synchronized (ciphers) {
			if (cryptoType.equals(CryptoType.CRYPTO_NO_KEY)) {
				Cipher cipher = new NoKeyCipher();
				ciphers.put(cryptoType, cipher);
				return cipher;
			} else if (cryptoType.equals(CryptoType.CRYPTO1_WITH_KEY)) {
				Cipher cipher = new Crypto1Cipher();
				ciphers.put(cryptoType, cipher);
				return cipher;
			} else if (cryptoType.equals(CryptoType.CRYPTO2_WITH_KEY)) {
				Cipher cipher = new Crypto2Cipher();
				ciphers.put(cryptoType, cipher);
				return cipher;
			} else if (cryptoType.equals(CryptoType.CRYPTO3_WITH_KEY)) {
				Cipher cipher = new Crypto3Cipher();
				ciphers.put(cryptoType, cipher);
				return cipher;
			} else if (cryptoType.equals(CryptoType.NONE)) {
			}
			return null;
		}
	}
	
	public static void setKey(String appSecret) {
		if (!TextUtils.isEmpty(appSecret)) {
			key = appSecret.getBytes();
		} else {
			key = null;
		}
	}
}
