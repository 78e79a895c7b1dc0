/*
 * Plugs the hybrid routing into Android's WebView by forwarding each callback and each
 * configuration value to one WebViewClientWrap built from the local URL prefix. Every overridden
 * callback except the String-url shouldInterceptRequest is final, so subclasses customise
 * behaviour through the PageLoadWatcher and IHybridBridge set here, not by overriding. The setters
 * only store values in the wrapper, which reads them on every request, so they can be called
 * before or after loading starts.
 */
package com.meizu.hybrid.webview;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meizu.hybrid.exception.BridgerNullErrorException;
import com.meizu.hybrid.exception.HandlerMatchErrorException;
import com.meizu.hybrid.exception.HandlerNullErrorException;
import com.meizu.hybrid.utils.LogUtils;

import java.util.List;
import java.util.Map;

public class HybridWebViewClient extends WebViewClient {

    private static final String TAG = HybridWebViewClient.class.getSimpleName();

    private WebViewClientWrap mWebViewClientWrap;

    public HybridWebViewClient(String localUrlPrefix) {
        mWebViewClientWrap = new WebViewClientWrap(localUrlPrefix);
    }

    /**
     * Always returns true, so the WebView never navigates by itself. Every URL goes either to the
     * watcher or to the bridge.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.d(TAG, "shouldOverrideUrlLoading originLoadUrl: " + view.getOriginalUrl());
        LogUtils.d(TAG, "shouldOverrideUrlLoading currentLoadUrl: " + view.getUrl());
        LogUtils.d(TAG, "shouldOverrideUrlLoading innerLoadUrl: " + url);

        // A missing bridge or a handler lookup failure is printed and swallowed. The navigation
        // stays blocked all the same.
        try {
            mWebViewClientWrap.shouldOverrideUrlLoading(view, url);
        } catch (BridgerNullErrorException e) {
            e.printStackTrace();
        } catch (HandlerNullErrorException e) {
            e.printStackTrace();
        } catch (HandlerMatchErrorException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        mWebViewClientWrap.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        mWebViewClientWrap.onPageFinished(view, url);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mWebViewClientWrap.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * This is the request-object overload, which exists from LOLLIPOP on.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return mWebViewClientWrap.shouldInterceptRequest(view, request);
    }

    /**
     * WebView uses this overload on releases before LOLLIPOP, where the request-object overload
     * does not exist.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return mWebViewClientWrap.shouldInterceptRequestLowByLOLLIPOP(view, url);
    }

    /**
     * Must be set before the first navigation that the watcher does not consume; otherwise
     * BridgerNullErrorException is raised and printed.
     */
    public final void setHybridBridge(WebViewClientWrap.IHybridBridge hybridBridge) {
        mWebViewClientWrap.setHybridBridge(hybridBridge);
    }

    public final void setPageLoadWatcher(WebViewClientWrap.PageLoadWatcher pageLoadWatcher) {
        mWebViewClientWrap.setPageLoadWatcher(pageLoadWatcher);
    }

    public final void setInterceptUrlHost(String interceptUrlHost) {
        mWebViewClientWrap.setInterceptUrlHost(interceptUrlHost);
    }

    /**
     * Adds to the hosts already registered rather than replacing them.
     */
    public final void setInterceptUrlHostList(List<String> interceptUrlHostList) {
        mWebViewClientWrap.setInterceptUrlHostList(interceptUrlHostList);
    }

    public final void setSinglePager(SinglePager singlePager) {
        mWebViewClientWrap.setSinglePager(singlePager);
    }

    public final void setRegRuleList(List<ReplaceRegRule> regRuleList) {
        mWebViewClientWrap.setReplaceRegRuleList(regRuleList);
    }

    /**
     * Headers are stored only on LOLLIPOP and above, because WebResourceResponse can carry headers
     * only from that level. On older releases the call is silently ignored.
     */
    public final void setResponseHeaders(Map<String, String> responseHeaders) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebViewClientWrap.setResponseHeaders(responseHeaders);
        }
    }

    public void setMimeTypeMap(Map<String, String> mimeTypeMap) {
        mWebViewClientWrap.setMimeTypeMap(mimeTypeMap);
    }

}
