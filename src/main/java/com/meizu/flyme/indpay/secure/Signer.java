package com.meizu.flyme.indpay.secure;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.flyme.indpay.process.base.util.MD5Util;

/**
 * sign_type "md5": the sign of a ParamBuilder string is the MD5 of that string followed by
 * "&key=" and the sign key.
 */
public class Signer {

    public static String sign(Context context, String plain, String key) {
        return MD5Util.MD5Encode(plain + "&key=" + key, "UTF-8");
    }

    /**
     * False when the sign or the key is missing or the sign doesn't match.
     */
    public static boolean checkSign(Context context, String plain, String sign, String key) {
        if (TextUtils.isEmpty(sign) || TextUtils.isEmpty(key)) {
            return false;
        }
        return sign.equalsIgnoreCase(sign(context, plain, key));
    }
}
