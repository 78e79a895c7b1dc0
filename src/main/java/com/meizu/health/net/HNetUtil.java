package com.meizu.health.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meizu.health.utils.HLibDeviceUtils;

/**
 * Network state for the pages and receivers.
 */
public class HNetUtil {

    public static boolean hasNetwork(Context context) {
        return HLibDeviceUtils.hasNetwork(context);
    }

    /** The active network's ConnectivityManager.TYPE_* value, or -1 with no network. */
    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
