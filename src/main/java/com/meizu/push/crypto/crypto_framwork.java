/*
 * Wraps the native encryption routines and pairs each byte array with its length before the JNI
 * call. The keyed pairs for CRYPTO1, CRYPTO2 and CRYPTO3 also take the key and its length, while
 * the key-less pair takes only the input. The native library must already be loaded when these are
 * called, and CryptoManager's static block loads it.
 */
package com.meizu.push.crypto;

public class crypto_framwork {
	public crypto_framwork(){}
	
	/**
	 * key and input must be non-null here, and in the other keyed wrappers, because both lengths
	 * are read before the native call.
	 */
	public static byte[] encryptCrypto1(byte[] key, byte[] input){
		return CRYPTO1_encrypt(key, key.length, input, input.length);
	}
	
	public static byte[] decryptCrypto1(byte[] key, byte[] input){
		return CRYPTO1_decrypt(key, key.length, input, input.length);
	}
	
	public static byte[] encryptCrypto2(byte[] key, byte[] input){
		return CRYPTO2_encrypt(key, key.length, input, input.length);
	}
	
	public static byte[] decryptCrypto2(byte[] key, byte[] input){
		return CRYPTO2_decrypt(key, key.length, input, input.length);
	}
	
	public static byte[] encryptCrypto3(byte[] key, byte[] input){
		return CRYPTO3_encrypt(key, key.length, input, input.length);
	}
	
	public static byte[] decryptCrypto3(byte[] key, byte[] input){
		return CRYPTO3_decrypt(key, key.length, input, input.length);
	}
	
	public static byte[] encryptWithoutKey(byte[] input){
		return CRYPTO_encrypt_without_key(input, input.length);
	}
	
	public static byte[] decryptWithoutKey(byte[] input) {
		return CRYPTO_decrypt_without_key(input, input.length);
	}

	///JNI:
	private static native byte[] CRYPTO_encrypt_without_key(byte[] input, long size);

	private static native byte[] CRYPTO_decrypt_without_key(byte[] input, long size);
	
	private static native byte[] CRYPTO1_encrypt(byte[] key, long size_key, byte[] input, long size);

	private static native byte[] CRYPTO1_decrypt(byte[] key, long size_key, byte[] input, long size);
	
	private static native byte[] CRYPTO2_encrypt(byte[] key, long size_key, byte[] input, long size);

	private static native byte[] CRYPTO2_decrypt(byte[] key, long size_key, byte[] input, long size);
	
	private static native byte[] CRYPTO3_encrypt(byte[] key, long size_key, byte[] input, long size);

	private static native byte[] CRYPTO3_decrypt(byte[] key, long size_key, byte[] input, long size);
}
