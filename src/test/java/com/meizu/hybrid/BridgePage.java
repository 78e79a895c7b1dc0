package com.meizu.hybrid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page's part in bridge tests: a WebView that records the URLs the app loads into it, and
 * sends bridge URLs through the WebView's client as a page's navigation would.
 */
public class BridgePage extends WebView {

    public static final String SCHEME = "flyme";

    public final List<String> loaded = new ArrayList<>();

    public BridgePage(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    /** Sends {@code <scheme>://key/method?value=..&req_sn=..} and returns what the app loaded back, or null. */
    public String call(String key, String method, String value, String reqSn) {
        Uri.Builder b = new Uri.Builder().scheme(SCHEME).authority(key).appendPath(method);
        if (value != null) {
            b.appendQueryParameter("value", value);
        }
        if (reqSn != null) {
            b.appendQueryParameter("req_sn", reqSn);
        }
        return navigate(b.build().toString());
    }

    public String navigate(String url) {
        loaded.clear();
        assertTrue(shadowOf(this).getWebViewClient().shouldOverrideUrlLoading(this, url));
        return last();
    }

    /** The last URL loaded once the main looper ran the posted loads, or null. */
    public String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
    }
}
