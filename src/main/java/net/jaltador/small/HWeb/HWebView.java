package net.jaltador.small.HWeb;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's web view: JavaScript and DOM storage on (the pages and the bridge need them); pause()
 * and resume() follow the screen.
 */
public class HWebView extends WebView {

    public HWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }
}
