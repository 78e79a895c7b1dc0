/*
 * Bridges Bluetooth device callbacks to a web page: each IBleCallback method builds a fresh
 * two-member Gson object, logs it and passes it to the inherited onEvent. The class keeps no state
 * between calls, so callbacks may arrive in any order, and the constructor hands the activity, web
 * view and base URL to EventBase before any event can be built.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meizu.health.device.DeviceInfo;
import com.meizu.health.device.IBleCallback;
import com.meizu.health.log.HLog;
import com.meizu.hybrid.event.EventBase;

/**
 * Turns IBleCallback calls into events on "ble_device_event". Each payload is {"op": <callback
 * name>, "value": {...}}, and "value" is an empty object when the callback has no data.
 */
public class BleDeviceEvent extends EventBase implements IBleCallback {

    private static String TAG = BleDeviceEvent.class.getSimpleName();

    public BleDeviceEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "ble_device_event";
    }

    @Override
    public void onListen() {
        // Listening and removal only log here, and this class tracks no subscription flag of its
        // own.
        Log.d(TAG, "listen");
    }

    @Override
    public void onRemoveListen() {
        Log.d(TAG, "removeListen");
    }

    @Override
    public void onScan() {
        // A new empty object is built for each call, so no payload shares a JsonObject with
        // another.
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("op", "onScan");
        result.add("value", value);
        HLog.d(TAG, "onScan, " + result);
        onEvent(result);
    }

    @Override
    public void onStopScan() {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("op", "onStopScan");
        result.add("value", value);
        HLog.d(TAG, "onScan, " + result);
        onEvent(result);
    }

    @Override
    public void onFindDevice(DeviceInfo deviceInfo) {
        // deviceInfo must be non-null because its fields are read without a check; Gson stores a
        // null String field as JSON null, while rssi is written as a number.
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        // "deviceName" is filled from deviceInfo.model and "deviceModel" from
        // deviceInfo.deviceModel. Page code reads these two keys, so renaming either one breaks
        // it.
        value.addProperty("deviceId", deviceInfo.id);
        value.addProperty("deviceCode", deviceInfo.code);
        value.addProperty("deviceName", deviceInfo.model);
        value.addProperty("deviceModel", deviceInfo.deviceModel);
        value.addProperty("deviceAddress", deviceInfo.address);
        value.addProperty("rssi", deviceInfo.rssi);
        result.addProperty("op", "onFindDevice");
        result.add("value", value);
        HLog.d(TAG, "onFindDevice, " + result);
        onEvent(result);
    }

    @Override
    public void onConnectDevice() {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("op", "onConnectDevice");
        result.add("value", value);
        HLog.d(TAG, "onConnectDevice, " + result);
        onEvent(result);
    }

    @Override
    public void onConnectError(String error) {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        // Gson stores a null error as JSON null, so a page gets
        // {"op":"onConnectError","value":{"error":null}} rather than a missing key.
        value.addProperty("error", error);
        result.addProperty("op", "onConnectError");
        result.add("value", value);
        HLog.d(TAG, "onConnectError, " + result);
        onEvent(result);
    }

    @Override
    public void onDisconnectDevice() {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        // This payload carries "op" and an empty "value" member.
        result.addProperty("op", "onDisconnectDevice");
        result.add("value", value);
        HLog.d(TAG, "onDisconnectDevice, " + result);
        onEvent(result);
    }

    @Override
    public void receive(JsonObject object) {
        JsonObject result = new JsonObject();
        result.addProperty("op", "receive");
        // The incoming object is placed under "value" without any change. A page sees
        // {"op":"receive","value":<object>}.
        result.add("value", object);
        HLog.d(TAG, "receive, " + result);
        onEvent(result);
    }

    @Override
    public void notify(JsonObject object) {
        JsonObject result = new JsonObject();
        result.addProperty("op", "notify");
        // As in receive, the object is passed through unchanged; a null argument makes Gson store
        // "value" as JSON null instead of an empty object.
        result.add("value", object);
        HLog.d(TAG, "notify, " + result);
        onEvent(result);
    }
}
