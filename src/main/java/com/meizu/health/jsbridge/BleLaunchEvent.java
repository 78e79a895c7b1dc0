/*
 * Event channel keyed "ble_launch_event" that reports plugin download progress, completion,
 * errors, bundle lookups and Bluetooth state. Every message has the same shape: an "op" string
 * naming the callback and a "value" object with its data, handed to the inherited onEvent.
 * BleLaunchHandler calls these methods from its handler methods and listener callbacks.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meizu.health.log.HLog;
import com.meizu.hybrid.event.EventBase;

public class BleLaunchEvent extends EventBase {

    private static String TAG = BleLaunchEvent.class.getSimpleName();

    public BleLaunchEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "ble_launch_event";
    }

    @Override
    public void onListen() {
        Log.d(TAG, "listen");
    }

    @Override
    public void onRemoveListen() {
        Log.d(TAG, "removeListen");
    }

    /**
     * Example: percent 40 gives {"op":"onDownloading","value":{"progress":40}}.
     */
    public void onDownloading(int percent) {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        value.addProperty("progress", percent);
        result.addProperty("op", "onDownloading");
        result.add("value", value);
        Log.d(TAG, "onDownloading, " + result);
        onEvent(result);
    }

    /**
     * value is sent as an empty object rather than omitted, which keeps the op/value shape.
     */
    public void onComplete() {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("op", "onComplete");
        result.add("value", value);
        Log.d(TAG, "onComplete, " + result);
        onEvent(result);
    }

    public void onError(String error) {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        value.addProperty("error", error);
        result.addProperty("op", "onError");
        result.add("value", value);
        Log.d(TAG, "onError, " + result);
        onEvent(result);
    }

    /**
     * For deviceId 1, BleLaunchHandler always passes install true; for other ids it passes the
     * bundle lookup result.
     */
    public void onCompleteFindBundle(int deviceId, boolean install) {
        JsonObject value = new JsonObject();
        JsonObject result = new JsonObject();
        value.addProperty("deviceId", deviceId);
        value.addProperty("install", install);
        result.addProperty("op", "onCompleteFindBundle");
        result.add("value", value);
        Log.d(TAG, "onCompleteFindBundle, " + result);
        onEvent(result);
    }

    /**
     * Here value is added before op, and Gson keeps insertion order in its output. The boolean
     * returned by onEvent is only logged, together with the current WebView URL.
     */
    public void onResponseBlutooth(boolean open) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("open", open);
        result.add("value",value);
        result.addProperty("op", "onResponseBlutooth");
        boolean eventBl = onEvent(result);
        HLog.d(TAG, "onResponseBlutooth:" + eventBl + ", webview:" + mWebView.getUrl());
    }

}
