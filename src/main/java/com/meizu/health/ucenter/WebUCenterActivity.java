/*
 * Shows a full-screen WebView that loads a login page and watches its navigations for a filter
 * key; the decoded URL text after that key is taken as the login credential. createWebLogin stores
 * the URL, key and listener in static fields and then starts the activity, so the activity relies
 * on them being set beforehand. onCreate builds the view, and initWebContainer loads the stored
 * URL. The listener is cleared before it is notified, so it gets at most one onSuccess or onError
 * per createWebLogin call, and leaving the first page without a credential reports error -1.
 */
package com.meizu.health.ucenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.meizu.health.log.HLog;
import com.meizu.health.utils.SmartBarUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebUCenterActivity extends Activity {

    protected WebView mWebView;
    private FrameLayout mFrameLayout;
    /**
     * Static so the static createWebLogin can hand it over before any instance exists; each call
     * replaces it.
     */
    private static WebLoginListener webLoginListener;
    /**
     * A non-empty value means a credential was captured, which onBackPressed uses to decide
     * whether to report an error.
     */
    private String accesstokenJson;
    private static final String TAG = WebUCenterActivity.class.getSimpleName();
    private static String filtkey;
    private static String loginUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "initWebView");

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.MATCH_PARENT);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(params);
        mFrameLayout.setFitsSystemWindows(true);

        mWebView = new WebView(getApplicationContext());
        mWebView.setLayoutParams(params);
        mFrameLayout.addView(mWebView);
        setContentView(mFrameLayout);

        initWebContainer();
        SmartBarUtils.hide(getWindow().getDecorView());
    }

    /**
     * Back first walks the web history; only at the first page does it leave, reporting error -1
     * if no credential was captured.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (webLoginListener != null && TextUtils.isEmpty(accesstokenJson)) {
                webLoginListener.onError(-1, "");
                webLoginListener = null;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // mWebView may already be null here when finishWebview ran first.
        try {
            if (mWebView != null) {
                mFrameLayout.removeView(mWebView);
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Destroys and nulls the WebView before finishing, so onDestroy skips its own teardown.
     */
    private void finishWebview() {
        try {
            if (mWebView != null) mWebView.destroy();
            mWebView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    //日志中隐藏过滤键之后的登录凭据
    private static String hideToken(String uri) {
        // With key "token=", "a?token=xyz" is logged as "a?token=***"; a URL without the key is
        // logged unchanged.
        if (uri == null || TextUtils.isEmpty(filtkey) || !uri.contains(filtkey)) {
            return uri;
        }
        return uri.substring(0, uri.indexOf(filtkey) + filtkey.length()) + "***";
    }

    private void initWebContainer() {
        initWebSetting(mWebView);
        HLog.d("loadUrl:" + loginUrl);
        // An empty URL leaves a blank page, which only Back can leave.
        if (!TextUtils.isEmpty(loginUrl)) {
            mWebView.loadUrl(loginUrl);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String uri_key = filtkey;
                String cururi = "";
                try {
                    // If decoding fails, cururi stays "" and cannot match the key.
                    cururi = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                HLog.d("shouldOverrideUrlLoading:\n" + hideToken(cururi));
                //地址中过滤键之后的内容即为登录凭据
                if (cururi.contains(uri_key)) {
                    // With key "token=", "cb?token={\"t\":1}" yields accesstokenJson "{\"t\":1}",
                    // i.e. everything to the end of the URL.
                    int start = cururi.indexOf(uri_key) + uri_key.length();
                    int end = cururi.length();
                    accesstokenJson = cururi.substring(start, end);
                    if (webLoginListener != null) {
                        // A local copy is needed because the field is cleared first, so a repeated
                        // match or Back press cannot notify again, and because the activity is
                        // torn down before onSuccess runs.
                        WebLoginListener listener = webLoginListener;
                        webLoginListener = null;
                        finishWebview();
                        listener.onSuccess(accesstokenJson);
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                HLog.d("onPageStarted:\n" + hideToken(url));
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    private void initWebSetting(WebView wv) {
        if (wv != null) {
            wv.getSettings().setLoadsImagesAutomatically(true);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setVerticalScrollBarEnabled(true);
            wv.setInitialScale(0);
        }
    }

    /**
     * Overwrites all three static fields on every call, so a second call before completion
     * replaces the pending listener without notifying it.
     */
    public static void createWebLogin(Context context, String url, String filter, WebLoginListener mListener) {
        webLoginListener = mListener;
        loginUrl = url;
        filtkey = filter;
        Intent intent = new Intent();
        intent.setClass(context, WebUCenterActivity.class);
        context.startActivity(intent);
    }

    public interface WebLoginListener {
        void onSuccess(String accesstoken);

        void onError(int errcode, String error);
    }
}
