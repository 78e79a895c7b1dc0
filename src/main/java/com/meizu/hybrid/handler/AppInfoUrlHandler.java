/*
 * Exposes the host app's package name, version code and version name to pages as bridge methods.
 * Each one is a single call into AppInfoUtils with the handler's activity.
 */
package com.meizu.hybrid.handler;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.utils.AppInfoUtils;

/**
 * Tells the page about the app hosting it.
 */
public class AppInfoUrlHandler extends BaseUrlHandler {

    @Override
    public String getHandlerKey() {
        return Hybrid.APP_INFO_HANDLER_KEY;
    }

    @HandlerMethod
    public String getPackageName() {
        return AppInfoUtils.getPackageName(mActivity);
    }

    @HandlerMethod
    public int getVersionCode() {
        // Gives 0 when AppInfoUtils cannot read the package info.
        return AppInfoUtils.getVersionCode(mActivity);
    }

    @HandlerMethod
    public String getVersionName() {
        // Gives an empty string in the same failure case.
        return AppInfoUtils.getVersionName(mActivity);
    }
}
