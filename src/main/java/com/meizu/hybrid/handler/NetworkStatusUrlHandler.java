/*
 * Exposes network queries as handler methods under the network handler key, each passing the
 * handler's activity to NetworkUtil and returning its answer as a string or boolean.
 */
package com.meizu.hybrid.handler;

import android.net.NetworkInfo;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.utils.NetworkUtil;

public class NetworkStatusUrlHandler extends BaseUrlHandler {

    @Override
    public String getHandlerKey() {
        return Hybrid.NETWORK_HANDLER_KEY;
    }

    @HandlerMethod
    public String getType() {
        return NetworkUtil.getNetWorkType(mActivity);
    }

    @HandlerMethod
    public boolean checkAvailable() {
        return NetworkUtil.checkNetworkAvailable(mActivity);
    }

    @HandlerMethod
    public boolean checkWlanEnable() {
        return NetworkUtil.checkWlanEnable(mActivity);
    }

    @HandlerMethod
    public String getWifiState() {
        NetworkInfo.State state = NetworkUtil.getWifiState(mActivity);
        // NetworkInfo.State is an enum, so toString yields its constant name, for example
        // CONNECTED.
        return state.toString();
    }
}
