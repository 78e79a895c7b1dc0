package com.meizu.health.plugin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/**
 * Plays a page in one of the app's web views: sends bridge URLs through the view's client and
 * collects the URLs the app loads back (each javascript: call, in order).
 */
class AppPage {
    final WebView view;
    final List<String> loaded = new ArrayList<>();
    private String last;

    AppPage(WebView view) {
        this.view = view;
        this.last = shadowOf(view).getLastLoadedUrl();
        if (last != null) {
            loaded.add(last);
        }
    }

    void call(String key, String method, String value) {
        Uri.Builder b = new Uri.Builder().scheme("flyme").authority(key).appendPath(method);
        if (value != null) {
            b.appendQueryParameter("value", value);
        }
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, b.build().toString()));
        pump();
    }

    /** Runs the main looper's tasks one by one, keeping every URL loaded on the way. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != last) {
                loaded.add(url);
                last = url;
            }
        }
    }

    /** The values of the events sent under {@code key}, in order. */
    List<String> events(String key) {
        String prefix = "javascript:FlymeJS.notifyWeb('" + key + "','";
        List<String> out = new ArrayList<>();
        for (String url : loaded) {
            if (url.startsWith(prefix)) {
                out.add(url.substring(prefix.length(), url.length() - 2));
            }
        }
        return out;
    }

    /** Waits (running the main looper) until an event of {@code key} contains {@code text}; returns it. */
    String await(String key, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (String e : events(key)) {
                if (e.contains(text)) {
                    return e;
                }
            }
            Thread.sleep(20);
        }
        fail("no " + key + " event with " + text + " in " + loaded);
        return null;
    }
}
