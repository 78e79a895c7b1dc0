/*
 * Exposes device facts to pages as bridge methods: the model, serial number, IMEI, system version
 * and whether the product is international. Each method is a one-line call into DeviceInfoUtils,
 * and the methods that need a context pass the handler's activity.
 */
package com.meizu.hybrid.handler;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.utils.DeviceInfoUtils;

/**
 * Tells the page about the device.
 */
public class DeviceInfoUrlHandler extends BaseUrlHandler {

    @Override
    public String getHandlerKey() {
        return Hybrid.DEVICE_INFO_HANDLER_KEY;
    }

    @HandlerMethod
    public String getModel() {
        // Needs no context, unlike the serial number, IMEI and system version.
        return DeviceInfoUtils.getModel();
    }

    @HandlerMethod
    public String getSN() {
        return DeviceInfoUtils.getSN(mActivity);
    }

    @HandlerMethod
    public String getIMEI() {
        return DeviceInfoUtils.getIMEI(mActivity);
    }

    @HandlerMethod
    public String getSystemVersion() {
        return DeviceInfoUtils.getSystemVersion(mActivity);
    }

    @HandlerMethod
    public boolean isProductInternational() {
        return DeviceInfoUtils.isProductInternational();
    }
}
