package com.meizu.platform.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex of the MD5 digest of data.
     */
    public static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[2 * i] = HEX[(digest[i] >> 4) & 0x0F];
                out[2 * i + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The MD5 hex of the bytes (the call ids are made this way).
     */
    public static String encodeHex(byte[] data) {
        return md5Hex(data);
    }
}
