/*
 * Sends native results and page lifecycle notices to the page under the handler key "web_event".
 * Every method builds the same envelope, a "value" object holding the payload plus an "op" string
 * naming the event, and passes it to the inherited onEvent. Most methods log the boolean that call
 * returns, while onNativeLiveId and onResponseUserDetail ignore it. WebUrlHandler calls most of
 * these once a page request completes. onWebForeground and onWebBackground carry no payload, so
 * the page only learns that the event happened.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.log.HLog;
import com.meizu.hybrid.event.EventBase;

/**
 * 用于Js回调消息
 */
public class WebUrlEvent extends EventBase {
    private static final String TAG = WebUrlEvent.class.getSimpleName();


    public WebUrlEvent(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    @Override
    public String getHandlerKey() {
        return "web_event";
    }

    @Override
    public void onListen() {
        HLog.d(TAG,"listen");
    }

    @Override
    public void onRemoveListen() {
       HLog.d(TAG,"removeListen");
    }

    /**
     * Token and uid travel together. WebUrlHandler sends an empty token with uid 0 when login
     * fails, so that pair stands for a failed login.
     */
    public void onGetToken(String token,int uid){
        HLog.d(TAG,"onGetToken,uid:"+uid);
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("token", token);
        value.addProperty("uid", uid);
        result.add("value", value);
        result.addProperty("op", "onGetToken");
        boolean bl  = onEvent(result);
        HLog.d(TAG,"onGetTokenEvent:"+bl);
    }

    /**
     * The launch id arrives already converted to text, so it is stored as a string property, not a
     * number.
     */
    public void onNativeLiveId(String liveId){
        HLog.d(TAG,"onNativeLiveId:--liveId:"+liveId);
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("liveId", liveId);
        result.add("value", value);
        result.addProperty("op", "onNativeLiveId");
        onEvent(result);
    }

    public void onResponseStatuBarHeight(int height) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("height", height);
        result.add("value", value);
        result.addProperty("op", "onResponseStatuBarHeight");
        boolean eventBl = onEvent(result);
        HLog.d(TAG,"onResponseStatuBarHeight:"+eventBl);
    }

    /**
     * value is sent as an empty object rather than left out, giving
     * {"value":{},"op":"onWebForeground"}.
     */
    public void onWebForeground(){
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        result.add("value", value);
        result.addProperty("op", "onWebForeground");
        boolean eventBl = onEvent(result);
        HLog.d(TAG,"onWebForeground:"+eventBl);
    }

    /**
     * Same empty-payload shape as onWebForeground; only the op string differs.
     */
    public void onWebBackground(){
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        result.add("value", value);
        result.addProperty("op", "onWebBackground");
        boolean eventBl = onEvent(result);
        HLog.d(TAG,"onWebBackground:"+eventBl);
    }

    /**
     * stepsPerHour is passed on as the string it arrives as, without parsing; currentStep is added
     * as a number.
     */
    public void onResponseStep(int currentStep,String stepsPerHour){
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.addProperty("currentStep", currentStep);
        value.addProperty("stepsPerHour", stepsPerHour);
        result.add("value", value);
        result.addProperty("op", "onResponseStep");
        boolean eventBl = onEvent(result);
        HLog.d(TAG,"onResponseStep:"+eventBl+",currentStep:"+currentStep+",:"+stepsPerHour);
    }

    /**
     * userdetail is nested as a JSON element. WebUrlHandler sends an empty object when details are
     * unavailable, so the page gets {} rather than a missing key.
     */
    public void onResponseUserDetail(JsonElement userdetail) {
        JsonObject result = new JsonObject();
        JsonObject value = new JsonObject();
        value.add("userdetail", userdetail);
        result.add("value", value);
        result.addProperty("op", "onResponseUserDetail");
        onEvent(result);
    }
}
