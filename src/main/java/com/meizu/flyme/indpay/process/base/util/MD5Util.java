package com.meizu.flyme.indpay.process.base.util;

import android.text.TextUtils;

import java.security.MessageDigest;

public class MD5Util {

    /**
     * Lowercase hex MD5 of the text's bytes in the given charset (the platform's when empty).
     * Returns null when the text is null or the charset is unknown.
     */
    public static String MD5Encode(String text, String charset) {
        if (text == null) {
            return null;
        }
        try {
            byte[] bytes = TextUtils.isEmpty(charset) ? text.getBytes() : text.getBytes(charset);
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
