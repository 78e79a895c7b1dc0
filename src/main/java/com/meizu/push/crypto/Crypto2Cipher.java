/*
 * A Cipher that forwards keyed encrypt and decrypt to the CRYPTO2 native routines in
 * crypto_framwork, while both key-less methods return null.
 */
package com.meizu.push.crypto;

public class Crypto2Cipher implements CryptoManager.Cipher {

	@Override
	public byte[] encrypt(byte[] key, byte[] input) {
		return crypto_framwork.encryptCrypto2(key, input);
	}

	@Override
	public byte[] decrypt(byte[] key, byte[] input) {
		return crypto_framwork.decryptCrypto2(key, input);
	}

	@Override
	public byte[] encryptWithoutKey(byte[] input) {
		return null;
	}

	@Override
	public byte[] decryptWithoutKey(byte[] input) {
		return null;
	}

}
