/*
 * Event channel keyed "ble_data_event" that receives JSON query results from BleDataHandler and
 * passes them to the inherited onEvent; listen and remove-listen calls are only logged.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.meizu.hybrid.event.EventBase;

public class BleDataEvent extends EventBase {

    private static String TAG = BleDataEvent.class.getSimpleName();

    public BleDataEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "ble_data_event";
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
     * Called by both BleDataHandler query methods; the element is forwarded unchanged.
     */
    public void onQuery(JsonElement result) {
        onEvent(result);
    }
}
