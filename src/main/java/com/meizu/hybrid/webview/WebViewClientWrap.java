/*
 * Decides, for each WebView event, whether a PageLoadWatcher, the JS bridge, or local offline
 * files handle it. Navigations go to the watcher first and otherwise to IHybridBridge.js2Native.
 * Resource requests use the watcher's response when it sets isIntercept. Otherwise the URL is
 * copied into mFinalLoadUrl and rewritten by the first matching rule from RegRuleManager, or
 * failing that by the SinglePager mapping. Then, if its host is whitelisted, it is served from a
 * local file found through UrlUtil. mFinalLoadUrl is shared across requests, so setting it and
 * processing it happen together under the object lock. Page start and finish reset or update the
 * ActionBar through ActionBarManager unless the watcher consumes them.
 */
package com.meizu.hybrid.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.meizu.hybrid.actionbar.ActionBarManager;
import com.meizu.hybrid.exception.BridgerNullErrorException;
import com.meizu.hybrid.exception.HandlerMatchErrorException;
import com.meizu.hybrid.exception.HandlerNullErrorException;
import com.meizu.hybrid.utils.LogUtils;
import com.meizu.hybrid.utils.RegUtils;
import com.meizu.hybrid.utils.UrlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebViewClientWrap {

    private static final String TAG = WebViewClientWrap.class.getSimpleName();
    private static final String ENCODING_UTF_8 = "utf-8";
    private static final int STATUS_CODE_OK = 200;
    private static final String REASON_PHRASE_OK = "OK";

    //本地URl前缀
    private String mLocalUrlPrefix;
    //实际需要加载的URL
    private String mFinalLoadUrl;
    //需要拦截的域名
    private List<String> mInterceptUrlHostList;
    //单页面拦截
    private SinglePager mSinglePager;
    //地址重写规则
    private List<ReplaceRegRule> mReplaceRegRuleList;

    /**
     * Receives every navigation that the watcher does not consume.
     */
    private IHybridBridge mHybridBridge;
    /**
     * Optional. When it is null, every event gets the default handling.
     */
    private PageLoadWatcher mPageLoadWatcher;

    /**
     * Copied onto offline responses only on LOLLIPOP and above, and only when non-empty.
     */
    private Map<String, String> mResponseHeaders;

    /**
     * Maps a file extension, without the dot, to a MIME type. It is consulted before the built-in
     * table in getMimeType.
     */
    private Map<String, String> mMimeTypeMap;

    /**
     * The host list starts empty, and an empty list means every host may be served offline.
     */
    public WebViewClientWrap(String localUrlPrefix) {
        mLocalUrlPrefix = localUrlPrefix;
        mInterceptUrlHostList = new ArrayList<String>();
    }

    /**
     * Empty and duplicate hosts are ignored.
     */
    public void setInterceptUrlHost(String interceptUrlHost) {
        if(TextUtils.isEmpty(interceptUrlHost)) {
            return;
        }

        if(!mInterceptUrlHostList.contains(interceptUrlHost)) {
            mInterceptUrlHostList.add(interceptUrlHost);
        }
    }

    /**
     * Appends without checking for duplicates, and a null or empty list is ignored. No method
     * removes hosts, so the whitelist only grows.
     */
    public void setInterceptUrlHostList(List<String> interceptUrlHostList) {
        if(interceptUrlHostList == null || interceptUrlHostList.size() <= 0) {
            return;
        }
        mInterceptUrlHostList.addAll(interceptUrlHostList);
    }

    public void setSinglePager(SinglePager singlePager) {
        mSinglePager = singlePager;
    }

    /**
     * These rules take effect only while RegRuleManager's global list is empty. At that point they
     * are copied into it and stay there for every instance.
     */
    public void setReplaceRegRuleList(List<ReplaceRegRule> replaceRegRuleList) {
        mReplaceRegRuleList = replaceRegRuleList;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    public  void setMimeTypeMap(Map<String, String> mimeTypeMap) {
        mMimeTypeMap = mimeTypeMap;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtils.d(TAG, "onPageStarted" + url);
        // A watcher returning true skips the ActionBar reset.
        if(mPageLoadWatcher == null || !mPageLoadWatcher.onPageStarted(view, url, favicon)) {
            LogUtils.d(TAG, "is intercept onPageStarted = false");
            // support undo, 5.x以上请使用support中的ActionBar
            Context context = view.getContext();
            ActionBarManager actionBarManager = ActionBarManager.getInstance();
            // AppCompatActivity is itself an Activity, so it must be tested first to reach the
            // support ActionBar.
            if(context instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
                if(actionBar != null) {
                    actionBarManager.initDefaultActionBarStatusFromSupport(actionBar);
                }
            } else if(context instanceof Activity) {
                android.app.ActionBar actionBar = ((Activity)context).getActionBar();
                if(actionBar != null) {
                    actionBarManager.initDefaultActionBarStatus(actionBar);
                }
            }
        }
    }

    public void onPageFinished(WebView view, String url) {
        LogUtils.d(TAG, "onPageFinished" + url);
        if(mPageLoadWatcher == null || !mPageLoadWatcher.onPageFinished(view, url)) {
            LogUtils.d(TAG, "is intercept onPageFinished = false");

            Context context = view.getContext();
            ActionBarManager actionBarManager = ActionBarManager.getInstance();
            if(context instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
                if(actionBar != null) {
                    actionBarManager.updateSupportActionBar(actionBar, url);
                }
            } else if(context instanceof Activity) {
                android.app.ActionBar actionBar = ((Activity)context).getActionBar();
                if(actionBar != null) {
                    actionBarManager.updateActionBar(actionBar, url);
                }
            }

        }
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtils.e(TAG, "onReceivedError = " + failingUrl);
        LogUtils.e(TAG, "errorCode = " + errorCode + " description " + description);
        // When the watcher does not consume the error, it is only logged.
        if(mPageLoadWatcher == null || !mPageLoadWatcher.onReceivedError(view, errorCode, description, failingUrl)) {
            LogUtils.d(TAG, "is intercept onReceivedError = false");
        }

    }



    /**
     * Exceptions from js2Native propagate to the caller, HybridWebViewClient, which prints them.
     */
    public void shouldOverrideUrlLoading(WebView view, String url) throws BridgerNullErrorException, HandlerNullErrorException, HandlerMatchErrorException {

        LogUtils.d("OverrideUrlLoading", "shouldOverrideUrlLoading" + url);

        if(mPageLoadWatcher == null || !mPageLoadWatcher.shouldOverrideUrlLoading(view, url)) {
            if(mHybridBridge == null) {
                throw new BridgerNullErrorException("mHybridBridge can not be null, should be set through setHybridBridge first");
            }
//            handle native
            mHybridBridge.js2Native(view, url);
        }
    }

    /**
     * The watcher can be called up to three times for one request: twice inside
     * noInterceptRequestResponse and once more here. It should therefore return the same result
     * each time. If the watcher intercepts with a null response, the WebView loads the URL itself.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse webResourceResponse = null;
        if(noInterceptRequestResponse(view, request)) {
            //offline
            synchronized (this) {
                mFinalLoadUrl = request.getUrl().toString();
                webResourceResponse = handleOfflineInterceptRequest();
            }

        } else {
            //customer handle
            webResourceResponse = mPageLoadWatcher.shouldInterceptRequest(view, request).getWebResourceResponse();
        }
        return webResourceResponse;
    }

    /**
     * This is the pre-LOLLIPOP counterpart of shouldInterceptRequest, with the same
     * watcher-then-offline decision.
     */
    public WebResourceResponse shouldInterceptRequestLowByLOLLIPOP(WebView view, String url) {
        WebResourceResponse webResourceResponse = null;
        if(noInterceptRequestResponseLowByLOLLIPOP(view, url)) {
            //offline
            LogUtils.d(TAG, "is intercept shouldInterceptRequest = false");
            synchronized (this) {
                mFinalLoadUrl = url;
                webResourceResponse = handleOfflineInterceptRequest();
            }
        } else {
            //customer handle
            webResourceResponse = mPageLoadWatcher.shouldInterceptRequest(view, url).getWebResourceResponse();
        }
        return webResourceResponse;
    }

    /**
     * True when there is no watcher, when it returns null, or when it returns a response with
     * isIntercept false.
     */
    private boolean noInterceptRequestResponse(WebView view, WebResourceRequest request) {
        return mPageLoadWatcher == null || mPageLoadWatcher.shouldInterceptRequest(view, request) == null || !mPageLoadWatcher.shouldInterceptRequest(view, request).isIntercept();
    }

    private boolean noInterceptRequestResponseLowByLOLLIPOP(WebView view, String url) {
        return mPageLoadWatcher == null || mPageLoadWatcher.shouldInterceptRequest(view, url) == null || !mPageLoadWatcher.shouldInterceptRequest(view, url).isIntercept();
    }

    private WebResourceResponse handleOfflineInterceptRequest() {
        WebResourceResponse webResourceResponse = null;
        // 第一步先匹配单页面的替换路由规则,匹配到的话结束后续步骤
        boolean isMatchReg = doMatchFirstRegRuleUrl();
        // 第二步没有匹配到单页面的替换路由规则的话再继续匹配单页面
        if(!isMatchReg) {
            doMatchSinglePageUrl();
        }

        if(willHandleByOffline(mFinalLoadUrl)) {
            LogUtils.d(TAG, mFinalLoadUrl +"will handle by offline!");
            String localUrl = UrlUtil.parse2LocalUrl(mFinalLoadUrl, mLocalUrlPrefix);
            try {
                if(!TextUtils.isEmpty(localUrl)) {
                    String mimeType = getMimeType(localUrl);
                    LogUtils.d(TAG, "the url: " + mFinalLoadUrl + " 's local url is " +
                            localUrl + " and local url mimeType is " + mimeType);

                    // The status code and headers can be set only on API 21 and above; older
                    // releases get a bare response.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webResourceResponse = new WebResourceResponse(mimeType,ENCODING_UTF_8,new FileInputStream(new File(localUrl)));
                        webResourceResponse.setStatusCodeAndReasonPhrase(STATUS_CODE_OK,REASON_PHRASE_OK);
                        if(mResponseHeaders != null && mResponseHeaders.size() > 0) {
                            webResourceResponse.setResponseHeaders(mResponseHeaders);
                        }
                    } else {
                        webResourceResponse = new WebResourceResponse(mimeType,ENCODING_UTF_8,new FileInputStream(new File(localUrl)));
                       }

                    return webResourceResponse;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
        return webResourceResponse;
    }


    private String getMimeType(String localUrl) {
        int index = localUrl.lastIndexOf(".");
        String extension = "";
        if(index != -1) {
            extension = localUrl.substring(index + 1, localUrl.length());
        }

        String mimeType = null;

        if(mMimeTypeMap != null) {
            String tmp = mMimeTypeMap.get(extension);
            if(!TextUtils.isEmpty(tmp)) {
                mimeType = tmp;
            }
        }
        if(TextUtils.isEmpty(mimeType)) {
            if(extension.equals("html") || extension.equals("htm")) {
                mimeType = "text/html";
            } else if(extension.equals("css")) {
                mimeType = "text/css";
            } else if(extension.equals("js")) {
                mimeType = "application/x-javascript";
            } else if(extension.equals("ico")) {
                mimeType = "image/x-icon";
            } else if(extension.equals("png")) {
                mimeType = "image/png";
            } else if(extension.equals("woff")) {
                mimeType = "application/font-woff";
            }else {
                mimeType = "*/*";
            }
        }

        return mimeType;
    }

    //通过域名做白名单
    private boolean willHandleByOffline(String url) {
        boolean result = false;
        if(UrlUtil.isUrl(url)) {
            String host = Uri.parse(url).getHost();;
            if(!TextUtils.isEmpty(host)) {
                if(mInterceptUrlHostList.size() == 0) {
                    result = true;
                } else {
                    for(String interceptHost : mInterceptUrlHostList) {
                        if(host.equals(interceptHost)) {
                            return true;
                        }
                    }
                }

            }
        }
        return result;
    }


    //先插入接口传进去的规则
    //再替换server下发的
    //处理后更新mFinalLoadUrl
    private boolean doMatchFirstRegRuleUrl() {
        List<ReplaceRegRule> replaceRegRuleList = RegRuleManager.getInstance().getRegRuleList();
        if(replaceRegRuleList.size() == 0) {
            if(mReplaceRegRuleList != null && mReplaceRegRuleList.size() > 0) {
                replaceRegRuleList.addAll(mReplaceRegRuleList);
            }
        }
        if(replaceRegRuleList.size() > 0) {
            for(ReplaceRegRule replaceRegRule: replaceRegRuleList) {
                if(TextUtils.isEmpty(replaceRegRule.startWithReg) || TextUtils.isEmpty(replaceRegRule.target)) {

                } else {
                    if(matchesWithoutScheme(replaceRegRule.startWithReg)) {
                        if(replaceRegRule.rule== ReplaceRegRule.Rule.OVERRIDE) {
                            //sacrifice: start:regex
                            mFinalLoadUrl = appendSchemeWithColon() + RegUtils.matchAndreReplaceAll(mFinalLoadUrl.replaceFirst(appendSchemeWithColon(), ""), replaceRegRule.startWithReg, replaceRegRule.target);
                        } else if(replaceRegRule.rule== ReplaceRegRule.Rule.REPLACE) {
                            mFinalLoadUrl = mFinalLoadUrl.replaceFirst(replaceRegRule.startWithReg, replaceRegRule.target);
                        }
                        // Returns true even when the rule type is null and nothing was rewritten,
                        // which still skips the single-page step.
                        return true;
                    }

                }
            }
        }
        return false;

    }


    private boolean doMatchSinglePageUrl() {
        boolean isMatched = false;
        if(mSinglePager != null && !TextUtils.isEmpty(mSinglePager.getSingleInterceptPrefix()) && !TextUtils.isEmpty(mSinglePager.getSingleUrl())) {
            if(matchesWithoutScheme(mSinglePager.getSingleInterceptPrefix())) {
                isMatched = true;
                mFinalLoadUrl = appendSchemeWithColon() + mSinglePager.getSingleUrl();
            }
        }
        return isMatched;
    }

    //不需要保存为final的URL，只是用于提前匹配规则
    private boolean matchesWithoutScheme(String reg) {
        boolean isMatched = false;
        //check if has schme
        String scheme = getFinalLoadUrlScheme();
        if(TextUtils.isEmpty(scheme)) {
        } else {
            String tmpFinalUrl = mFinalLoadUrl;
            //sacrifice: finalUrl:scheme
            //解决http和https地址不一致的问题
            tmpFinalUrl = tmpFinalUrl.replaceFirst(appendSchemeWithColon(), "");
            isMatched = RegUtils.startWith(tmpFinalUrl, reg);

        }

        return isMatched;
    }

    /**
     * Uri.parse returns a null scheme for relative strings, and matchesWithoutScheme treats that
     * as no match.
     */
    private String getFinalLoadUrlScheme() {
        Uri uri = Uri.parse(mFinalLoadUrl);
        return uri.getScheme();
    }

    /**
     * Callers use this only after matchesWithoutScheme has found a non-empty scheme, so the result
     * never starts with "null:".
     */
    private String appendSchemeWithColon() {
        String scheme = getFinalLoadUrlScheme();
        return scheme + ":";
    }


    public IHybridBridge getHybridBridge() {
        return mHybridBridge;
    }

    public void setHybridBridge(IHybridBridge hybridBridge) {
        mHybridBridge = hybridBridge;
    }

    public WebViewClientWrap.PageLoadWatcher getPageLoadWatcher() {
        return mPageLoadWatcher;
    }

    public void setPageLoadWatcher(WebViewClientWrap.PageLoadWatcher pageLoadWatcher) {
        mPageLoadWatcher = pageLoadWatcher;
    }

    /**
     * Receives each navigation URL that the watcher did not consume, and may throw when no handler
     * exists or none matches.
     */
    public interface IHybridBridge {
        void js2Native(WebView view, String url) throws HandlerNullErrorException, HandlerMatchErrorException;
    }

    /**
     * Returning true from a boolean callback consumes the event and skips the default handling.
     * For shouldInterceptRequest, return a response with isIntercept set to supply your own
     * WebResourceResponse.
     */
    public interface PageLoadWatcher {
        boolean onPageStarted(WebView view, String url, Bitmap favicon);

        boolean onPageFinished(WebView view, String url);

        boolean onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        boolean shouldOverrideUrlLoading(WebView view, String url);

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        HybridWebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);

        HybridWebResourceResponse shouldInterceptRequest(WebView view, String url);

    }

    /**
     * Its defaults consume nothing, and its intercept methods return a fresh response with
     * isIntercept false, so the offline path runs.
     */
    public abstract static class PageLoadWatcherAdapter implements PageLoadWatcher {

        @Override
        public boolean onPageStarted(WebView view, String url, Bitmap favicon) {
            return false;
        }

        @Override
        public boolean onPageFinished(WebView view, String url) {
            return false;
        }

        @Override
        public boolean onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public HybridWebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return new HybridWebResourceResponse();
        }

        @Override
        public HybridWebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return new HybridWebResourceResponse();
        }
    }

    /**
     * If isIntercept is true and no WebResourceResponse has been set, the WebView loads the URL
     * itself and the offline handling is skipped.
     */
    public static class  HybridWebResourceResponse {

        private WebResourceResponse mWebResourceResponse;

        private boolean isIntercept;


        public boolean isIntercept() {
            return isIntercept;
        }

        public void setIsIntercept(boolean isIntercept) {
            this.isIntercept = isIntercept;
        }

        public WebResourceResponse getWebResourceResponse() {
            return mWebResourceResponse;
        }

        public void setWebResourceResponse(WebResourceResponse webResourceResponse) {
            mWebResourceResponse = webResourceResponse;
        }
    }
}
