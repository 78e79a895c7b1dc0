/*
 * Packages native results for the web page as JSON events under the handler key "web_tool_event".
 * Each public method wraps its arguments in a "value" object and tags the envelope with an "op"
 * string equal to the method's own name. It then hands the envelope to the inherited onEvent and
 * only logs the boolean that call returns. WebToolHandler keeps an instance of this class and
 * calls these methods once it has an answer for a page request.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.log.HLog;
import com.meizu.hybrid.event.EventBase;

public class WebToolEvent extends EventBase {

    private static String TAG = WebToolEvent.class.getSimpleName();

    public WebToolEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "web_tool_event";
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
     * For a height of 72 the envelope is {"value":{"height":72},"op":"onResponseStatuBarHeight"}.
     * The op text and key names are what the page script reads, so they must change together with
     * it.
     */
    public void onResponseStatuBarHeight(int height) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("height", height);
        result.add("value", value);
        result.addProperty("op", "onResponseStatuBarHeight");
        boolean eventBl = onEvent(result);
        HLog.d(TAG, "onResponseStatuBarHeight:" + eventBl);
    }

    public void onResponsePaste(String message) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("message", message);
        result.add("value", value);
        result.addProperty("op", "onResponsePaste");
        boolean eventBl = onEvent(result);
        // The boolean from onEvent is only logged here and does not change what this method does.
        HLog.d(TAG, "onResponsePaste:" + eventBl);
    }

    /**
     * Both values are forwarded unchanged from the network listener, e.g.
     * {"hasnet":true,"nettype":1} inside "value".
     */
    public void onResponseNetStatus(boolean hasnet,int nettype) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("hasnet", hasnet);
        value.addProperty("nettype",nettype);
        result.add("value", value);
        result.addProperty("op", "onResponseNetStatus");
        boolean eventBl = onEvent(result);
        HLog.d(TAG, "onResponseNetStatus:" + eventBl);
    }

    public void onServerResponse(JsonElement response){
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        // The response element is nested as it is, so a JSON object built by the handler reaches
        // the page as structured data, not as a quoted string.
        value.add("response",response);
        result.add("value", value);
        result.addProperty("op", "onServerResponse");
        boolean eventBl = onEvent(result);
        HLog.d(TAG, "onServerResponse:" + eventBl);
    }

    public void onResponseNetEnv(boolean envtype) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("envtype", envtype);
        result.add("value", value);
        result.addProperty("op", "onResponseNetEnv");
        boolean eventBl = onEvent(result);
        HLog.d(TAG, "onResponseNetEnv:" + eventBl);
    }
}
