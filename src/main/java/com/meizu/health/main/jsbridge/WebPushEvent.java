/*
 * Builds JSON messages for the web page's push-message views and hands each one to the inherited
 * onEvent. Every message is an object whose "op" names the page callback and whose "value" holds
 * the payload. WebPushHandler calls these methods from its data-query callbacks. The constructor
 * fills in activity, base URL and web view through the superclass setters before any message is
 * sent.
 */
package com.meizu.health.main.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.log.HLog;
import com.meizu.hybrid.event.EventBase;

import java.util.List;

public class WebPushEvent extends EventBase {

    private static final String TAG = WebMainEvent.class.getSimpleName();

    public WebPushEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
        HLog.d("handlerkey:" + getHandlerKey());
    }

    @Override public String getHandlerKey() {
        return "web_push_event";
    }

    @Override public void onListen() {
        HLog.d(TAG, "listen");
    }

    @Override public void onRemoveListen() {
        HLog.d(TAG, "removeListen");
    }

    public void onResponseUnread(JsonArray msgArray) {
        // A null array sends nothing. Otherwise the array becomes "value" as it is.
        if (msgArray != null) {
            final JsonObject result = new JsonObject();
            result.add("value", msgArray);
            result.addProperty("op", "onResponseUnread");
            // The boolean from onEvent is only logged and does not change the flow.
            boolean eventBl = onEvent(result);
            HLog.d(TAG, "onResponseUnread:" + eventBl);
        }
    }

    /**
     * Example: two messages and tail 12 give
     * {"value":{"message":[m1,m2],"tail":12},"op":"onResponseMsg"}. tail is passed through
     * unchanged, and the caller uses -1 for an empty page.
     */
    public void onResponseMsg(List<JsonElement> msgs, int tail) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        JsonArray jsons = new JsonArray();
        for (JsonElement msg : msgs) {
            jsons.add(msg);
        }
        value.add("message", jsons);
        value.addProperty("tail", tail);
        result.add("value", value);
        result.addProperty("op", "onResponseMsg");
        boolean eventBl = onEvent(result);
        HLog.d(TAG, "onResponseMsg:" + eventBl);
    }

    public void onReadDetail(JsonElement msg) {
        // A null message sends nothing, so the page receives no detail reply in that case.
        if (msg != null) {
            JsonObject result = new JsonObject();
            JsonObject value = new JsonObject();
            value.add("message", msg);
            result.add("value", value);
            result.addProperty("op", "onReadDetail");
            boolean eventBl = onEvent(result);
            HLog.d(TAG, "onReadDetail:" + eventBl + "msg:" + msg);
        }
    }

    /**
     * The count is always sent, even when it is zero.
     */
    public void onUnreadCount(int count) {
        HLog.d(TAG, "onUnreadCount:" + count);
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("count", count);
        result.add("value", value);
        result.addProperty("op", "onUnreadCount");
        boolean eventBl = onEvent(result);
        HLog.d(TAG, "onUnreadCount:" + eventBl + "msg:" + count);
    }
}
