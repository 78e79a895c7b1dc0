package com.meizu.health.main.ui.web;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays a web page's part in WebActivity: sends bridge URLs through the WebView's client as the page's
 * navigation would, and reads back the javascript: URLs the app loads into the WebView (recorded by this shadow).
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {
    static final List<String> LOADED = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        synchronized (LOADED) {
            LOADED.add(url);
        }
        super.loadUrl(url);
    }

    /** Opens WebActivity with the extras web.createWeb gives it. */
    static WebActivity open(String title, String url) {
        Intent intent = new Intent();
        intent.putExtra("title_web", title);
        intent.putExtra("url_web", url);
        return open(intent);
    }

    static WebActivity open(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** flyme://key/method?value=json, as the page sends it. */
    static void call(WebActivity page, String key, String method, String value) {
        Uri.Builder b = new Uri.Builder().scheme("flyme").authority(key).appendPath(method);
        if (value != null) {
            b.appendQueryParameter("value", value);
        }
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, b.build().toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page subscribes to an event key. */
    static void listen(WebActivity page, String eventKey) {
        call(page, eventKey, "listen", null);
    }

    /** The events of this key the page got so far, each the payload {"op":..,"value":..} (or the bare value). */
    static List<JsonObject> events(String eventKey) {
        String head = "javascript:FlymeJS.notifyWeb('" + eventKey + "','";
        List<JsonObject> out = new ArrayList<>();
        synchronized (LOADED) {
            for (String url : LOADED) {
                if (url.startsWith(head) && url.endsWith("')")) {
                    String json = url.substring(head.length(), url.length() - 2).replace("\\'", "'").replace("\\\\", "\\");
                    out.add(new JsonParser().parse(json).getAsJsonObject());
                }
            }
        }
        return out;
    }

    /** The value of the latest event with this op, waiting up to 10 s for it; fails if none comes. */
    static JsonElement await(String eventKey, String op, int countBefore) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            List<JsonElement> got = ops(eventKey, op);
            if (got.size() > countBefore) {
                return got.get(got.size() - 1);
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("no " + op + " on " + eventKey + ": " + events(eventKey));
        return null;
    }

    /** The value of the latest event with this op (an object), waiting for the first one. */
    static JsonObject last(String eventKey, String op) throws InterruptedException {
        await(eventKey, op, 0);
        List<JsonElement> got = ops(eventKey, op);
        return got.get(got.size() - 1).getAsJsonObject();
    }

    /** The "value" of each event of this key with this op. */
    static List<JsonElement> ops(String eventKey, String op) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject e : events(eventKey)) {
            JsonObject payload = e.getAsJsonObject("value");
            if (payload.has("op") && op.equals(payload.get("op").getAsString())) {
                out.add(payload.get("value"));
            }
        }
        return out;
    }
}
