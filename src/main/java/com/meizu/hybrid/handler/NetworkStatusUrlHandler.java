package com.meizu.hybrid.handler;

import android.net.NetworkInfo;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.utils.NetworkUtil;

/**
 * Exposes network queries to the page. Each method reads the current state from mActivity on every
 * call, and nothing is cached between calls.
 */
public class NetworkStatusUrlHandler extends BaseUrlHandler {

    @Override
    public String getHandlerKey() {
        return Hybrid.NETWORK_HANDLER_KEY;
    }

    @HandlerMethod
    public String getType() {
        String type = NetworkUtil.getNetWorkType(mActivity);
        return type;
    }

    @HandlerMethod
    public boolean checkAvailable() {
        boolean check_available = NetworkUtil.checkNetworkAvailable(mActivity);
        return check_available;
    }

    @HandlerMethod
    public boolean checkWlanEnable() {
        boolean wlanEnable = NetworkUtil.checkWlanEnable(mActivity);
        return wlanEnable;
    }

    @HandlerMethod
    public String getWifiState() {
        // The page receives the enum name, such as CONNECTED or DISCONNECTED.
        NetworkInfo.State state = NetworkUtil.getWifiState(mActivity);
        return state.toString();
    }
}
