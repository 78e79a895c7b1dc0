/*
 * Event channel keyed "ble_set_event" through which BleSetHandler sends user setting lookups to
 * the inherited onEvent; listen and remove-listen calls are only logged.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.meizu.hybrid.event.EventBase;

public class BleSetEvent extends EventBase {

    private static String TAG = BleSetEvent.class.getSimpleName();

    public BleSetEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "ble_set_event";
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
     * Forwards the element unchanged; BleSetHandler passes an object with device_id, set_key and
     * value.
     */
    public void onQuery(JsonElement result) {
        onEvent(result);
    }

}
