package com.meizu.hybrid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meizu.health.R;
import com.meizu.health.main.ui.web.WebActivity;

import org.robolectric.Robolectric;

/**
 * Plays the page's part in bridge tests: sends bridge URLs through a WebView's client as a page's
 * navigation would, and reads back the javascript: URL the app loaded into the WebView in reply.
 * As a WebView itself it hosts a page on a screen a test builds; the static forms work on the
 * WebView of an app screen.
 */
public class BridgePage extends WebView {

    public static final String SCHEME = "flyme";

    public BridgePage(Context context) {
        super(context);
    }

    public String call(String key, String method, String value, String reqSn) {
        return call(this, key, method, value, reqSn);
    }

    public String last() {
        return loaded(this);
    }

    /** WebActivity opened on a page, as the app opens it. */
    public static WebActivity openWebActivity(String url) {
        Intent intent = new Intent().putExtra("url_web", url).putExtra("title_web", "Health");
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** The WebView that shows the page in a WebActivity. */
    public static WebView webViewOf(WebActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.layout_webView)).getChildAt(0);
    }

    /** Sends {@code <scheme>://key/method?value=..&req_sn=..} and returns what the app loaded back, or null. */
    public static String call(WebView view, String key, String method, String value, String reqSn) {
        Uri.Builder b = new Uri.Builder().scheme(SCHEME).authority(key).appendPath(method);
        if (value != null) {
            b.appendQueryParameter("value", value);
        }
        if (reqSn != null) {
            b.appendQueryParameter("req_sn", reqSn);
        }
        String before = loaded(view);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, b.build().toString()));
        String after = loaded(view);
        return after == before ? null : after;
    }

    /** The last URL loaded once the main looper ran the posted loads. */
    public static String loaded(WebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastLoadedUrl();
    }
}
