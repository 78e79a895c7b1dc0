/*
 * Each result is built as a small JSON object of named fields and handed to send, which wraps it
 * as {"value": ..., "op": name} and passes it to onEvent, inherited from WebUrlEvent. The weather
 * result alone parses a JSON string first and falls back to an empty string. Nothing is returned
 * to callers, and a failed event is only logged.
 */
package com.meizu.health.main.jsbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.health.jsbridge.WebUrlEvent;
import com.meizu.health.log.HLog;

/**
 * 主界面web事件：发帖、评论、头像、城市、天气的结果回调给页面 (web_event)
 */
public class WebMainEvent extends WebUrlEvent {
    private static final String TAG = WebMainEvent.class.getSimpleName();

    public WebMainEvent(Activity activity, WebView webView, String baseUrl) {
        super(activity, webView, baseUrl);
    }

    public void onPostBlogDone(int topicId, int photoSize) {
        JsonObject value = new JsonObject();
        value.addProperty("topicId", topicId);
        value.addProperty("photoSize", photoSize);
        send("onPostBlogDone", value);
    }

    public void onPostEmoji(int id, String text) {
        JsonObject value = new JsonObject();
        value.addProperty("id", id);
        value.addProperty("text", text);
        send("onPostEmoji", value);
    }

    public void onUploadUserPicture(String url) {
        JsonObject value = new JsonObject();
        value.addProperty("url", url);
        send("onUploadUserPicture", value);
    }

    public void onChooseCity(String code, String name) {
        JsonObject value = new JsonObject();
        value.addProperty("code", code);
        value.addProperty("name", name);
        send("onChooseCity", value);
    }

    /** The weather JSON as the city weather gave it, or "" when there is none. */
    public void onResponseWeather(String weather) {
        JsonObject value = new JsonObject();
        // json stays null for empty or unparsable input, so the page always gets a weather field,
        // "" in those cases.
        JsonElement json = null;
        if (!TextUtils.isEmpty(weather)) {
            try {
                // Gson signals malformed text with unchecked exceptions, so the catch logs the
                // error and falls through to the "" case.
                json = new JsonParser().parse(weather);
            } catch (RuntimeException e) {
                HLog.e(TAG, "onResponseWeather:" + e.getMessage());
            }
        }
        if (json != null) {
            value.add("weather", json);
        } else {
            value.addProperty("weather", "");
        }
        send("onResponseWeather", value);
    }

    private void send(String op, JsonObject value) {
        // For example, onChooseCity("101", "X") yields
        // {"value":{"code":"101","name":"X"},"op":"onChooseCity"}.
        JsonObject result = new JsonObject();
        result.add("value", value);
        result.addProperty("op", op);
        boolean eventBl = onEvent(result);
        HLog.d(TAG, op + ":" + eventBl);
    }
}
