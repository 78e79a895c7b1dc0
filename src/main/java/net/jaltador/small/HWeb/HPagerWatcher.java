package net.jaltador.small.HWeb;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.meizu.hybrid.webview.WebViewClientWrap;

/**
 *  Default PageLoadWatcher while extend this watcher to do something
 *
 *
 */
public class HPagerWatcher implements WebViewClientWrap.PageLoadWatcher {


    /**
     * Notify the host application that a page has started loading.
     * call back params in main thread.
     *
     * @param view the WebView that is initiating the callback.
     * @param url  the url to be loaded
     * @return If return true, HybridWebViewClient consume this callback
     */
    @Override
    public boolean onPageStarted(WebView view, String url, Bitmap favicon) {
        // Returning true consumes the start callback, so the default start handling is skipped.
        return true;
    }

    /**
     * Notify the host application that a page has finished loading.
     * call back params in main thread.
     *
     * @param view the WebView that is initiating the callback.
     * @param url  the url of the page
     * @return If return true, HybridWebViewClient consume this callback
     */
    @Override
    public boolean onPageFinished(WebView view, String url) {
        // Also returns true, so the default finish handling is skipped as well.
        return true;
    }

    /**
     * Report an error to the host application. These errors will have already been reported to the URL
     * bar. This handler may be called on a background thread, not the main thread.
     *
     * @param view        The WebView that is initiating the callback.
     * @param errorCode   The error code corresponding to an ERROR_* value.
     * @param description A String describing the error.
     * @param failingUrl  The url that failed to load.
     * @return If return true, HybridWebViewClient consume this callback
     */
    @Override
    public boolean onReceivedError(WebView view, int errorCode,
                                   String description, String failingUrl) {
        // Returns false so errors go to the default handling.
        return false;
    }

    /**
     * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
     *
     * @param view the WebView that is initiating the callback.
     * @param url  the url to be loaded
     * @return If return true, HybridWebViewClient consume this callback
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns false so URL loading is never taken over here.
        return false;
    }

    /**
     * Notify the host application of a resource request and allow the application to return the data.  If the return value
     * is null, the WebView will continue to load the resource as usual.  Otherwise, the return response and data will be used.
     *
     * @param view    The {@link WebView} requesting the resource.
     * @param request Object containing the details of the request.
     * @return If return HybridWebResourceResponse having data and response headers but null status
     * code and reason phrase, HybridWebViewClient consume it and the HybridWebResourceResponse as return.
     */
    @Override
    public WebViewClientWrap.HybridWebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A new, empty response object is returned, never null, so every request gets a non-null
        // result.
        return new WebViewClientWrap.HybridWebResourceResponse();
    }


    /**
     * Notify the host application of a resource request and allow the application to return the data.  If the return value
     * is null, the WebView will continue to load the resource as usual.  Otherwise, the return response and data will be used.
     *
     * @param view The {@link WebView} requesting the resource.
     * @param url  see {@link android.webkit.WebViewClient#shouldInterceptRequest(WebView, String)}
     * @return If return HybridWebResourceResponse having data and response headers but null status
     * code and reason phrase, HybridWebViewClient consume it and the HybridWebResourceResponse as return.
     */
    @Override
    public WebViewClientWrap.HybridWebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The same as the request-based overload: every request gets a new, empty, non-null
        // response.
        return new WebViewClientWrap.HybridWebResourceResponse();
    }

}
