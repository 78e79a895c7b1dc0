/*
 * Returns the lowercase 32-character hex MD5 of a string's default-charset bytes, or null if the
 * platform lacks MD5.
 */
package com.fenvatia.blesdk.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static String md5(String s) {
		String ret = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer("");
			for (int i = 0; i < messageDigest.length; i++) {
				// Bytes are signed, so -1 becomes 255; values below 16 get a leading zero to keep
				// two digits per byte.
				int eachByteInt = messageDigest[i];
				if (eachByteInt < 0)
					eachByteInt += 256;
				if (eachByteInt < 16)
					hexString.append("0");
				hexString.append(Integer.toHexString(eachByteInt));
			}
			ret = hexString.toString();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return ret;
	}
}
