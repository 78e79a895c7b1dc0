/*
 * The Cipher for CRYPTO_NO_KEY, which forwards the key-less methods to crypto_framwork's native
 * routines and returns null from both keyed methods.
 */
package com.meizu.push.crypto;

public class NoKeyCipher implements CryptoManager.Cipher {

	@Override
	public byte[] encrypt(byte[] key, byte[] input) {
		return null;
	}

	@Override
	public byte[] decrypt(byte[] key, byte[] input) {
		return null;
	}

	@Override
	public byte[] encryptWithoutKey(byte[] input) {
		return crypto_framwork.encryptWithoutKey(input);
	}

	@Override
	public byte[] decryptWithoutKey(byte[] input) {
		return crypto_framwork.decryptWithoutKey(input);
	}
}
