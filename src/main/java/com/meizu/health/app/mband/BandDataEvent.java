package com.meizu.health.app.mband;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.meizu.hybrid.event.EventBase;

/**
 * Pushes BandDataHandler results to pages listening on "band_data_event". The replies of the three today
 * queries differ only by their top-level key.
 */
public class BandDataEvent extends EventBase {

    private static String TAG = BandDataEvent.class.getSimpleName();

    public BandDataEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "band_data_event";
    }

    @Override
    public void onListen() {
        Log.d(TAG, "listen");
    }

    @Override
    public void onRemoveListen() {
        Log.d(TAG, "removeListen");
    }

    public void onQuery(JsonElement result) {
        onEvent(result);
    }
}
