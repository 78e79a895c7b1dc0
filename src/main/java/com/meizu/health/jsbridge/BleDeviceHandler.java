/*
 * Bridge handler keyed "ble_device" that forwards page calls for scanning, connecting, binding,
 * sending commands and OTA to an IBleDevice. setBleDevice must run before any handler method,
 * since every method dereferences ibleDevice without a check. Bind and unbind also send a
 * broadcast with a fixed action string after the device call.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.meizu.health.device.IBleDevice;
import com.meizu.health.log.HLog;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

public class BleDeviceHandler extends BaseUrlHandler {

    private static String TAG = BleDeviceHandler.class.getSimpleName();
    /**
     * Target of every handler method; it is supplied through setBleDevice and can be replaced by
     * calling it again.
     */
    private IBleDevice ibleDevice;

    public BleDeviceHandler(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    public void setBleDevice(IBleDevice ibleDevice) {
        this.ibleDevice = ibleDevice;
    }

    @Override
    public String getHandlerKey() {
        return "ble_device";
    }

    @HandlerMethod
    public void scan(){
        HLog.d(TAG, "scan");
        ibleDevice.scan();
    }

    @HandlerMethod
    public void stopScan(){
        HLog.d(TAG, "stopScan");
        ibleDevice.stopScan();
    }

    @HandlerMethod
    public void connect(@Parameter("address") String address){
        HLog.d(TAG, "connect");
        ibleDevice.connect(address);
    }

    @HandlerMethod
    public void disconnect(){
        HLog.d(TAG, "disconnect");
        ibleDevice.disconnect();
    }

    /**
     * deviceId and deviceAddress are only logged and are not passed to setBind. The broadcast goes
     * out after setBind returns and carries no extras.
     */
    @HandlerMethod
    public void setBind(@Parameter("deviceId") int deviceId,
            @Parameter("deviceAddress") String deviceAddress){
        HLog.d(TAG, "setBind, " + deviceId + ", " + deviceAddress);
        ibleDevice.setBind();
        Intent intent = new Intent();
        intent.setAction("android.heanlth.action.analysis.binddevice");
        mActivity.sendBroadcast(intent);
    }

    @HandlerMethod
    public void setUnBind(){
        HLog.d(TAG, "setUnBind");
        ibleDevice.setUnBind();
        Intent intent = new Intent();
        intent.setAction("android.heanlth.action.analysis.unbinddevice");
        mActivity.sendBroadcast(intent);
    }

    /**
     * cmd and param are passed through as plain strings with no parsing here.
     */
    @HandlerMethod
    public void send(@Parameter("cmd") String cmd,
            @Parameter("param") String param) {
        HLog.d(TAG, "send, cmd: " + cmd + ", param: " + param);
        ibleDevice.send(cmd, param);
    }

    @HandlerMethod
    public void ota(@Parameter("h5Url") String h5Url) {
        HLog.d(TAG, "ota, h5Url");
        ibleDevice.ota(h5Url);
    }
}
