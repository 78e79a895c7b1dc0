/*
 * Routes URLs from page navigation to native code. A URL with the custom scheme checked below goes
 * to the pool handler keyed by its host. An http or https URL is loaded back into the same
 * WebView, and any other scheme is ignored.
 */
package com.meizu.hybrid.controller;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.meizu.hybrid.exception.HandlerMatchErrorException;
import com.meizu.hybrid.exception.HandlerNullErrorException;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.utils.LogUtils;
import com.meizu.hybrid.webview.WebViewClientWrap;

public final class BridgeExecutor implements WebViewClientWrap.IHybridBridge {

    private Activity mActivity;
    private UrlHandlerPool mUrlHandlerPool;

    private final static String BASE_TAG = BridgeExecutor.class.getSimpleName();

    public BridgeExecutor(UrlHandlerPool urlHandlerPool) {
        this.mUrlHandlerPool = urlHandlerPool;
        // The pool must be non-null; its activity is used only for the toast and the error log.
        this.mActivity = mUrlHandlerPool.getParentActivity();
    }

    @Override
    public void js2Native(WebView webView, String url) throws HandlerNullErrorException, HandlerMatchErrorException {
        // The decoded form is used only for logging, while parsing works on the raw URL.
        String decodeUrl = Uri.decode(url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        LogUtils.dToast(mActivity, "url = " + decodeUrl);
        LogUtils.d(BASE_TAG, "url = " + decodeUrl);
        if ("flyme".equalsIgnoreCase(scheme)) {
            String key = uri.getHost();
            // An empty host is ignored silently, but a host with no registered handler throws
            // HandlerNullErrorException.
            if (!TextUtils.isEmpty(key)) {
                BaseUrlHandler handler = mUrlHandlerPool.getHandler(key);
                if (handler == null) {
                    LogUtils.e(mActivity, "does not find handler with the key of " + key);
                    LogUtils.e(BASE_TAG, "url = " + decodeUrl);
                    throw new HandlerNullErrorException("handler can not be null");
                }
                handler.handleUrl(uri);
            }
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            webView.loadUrl(url);
        }
    }
}
