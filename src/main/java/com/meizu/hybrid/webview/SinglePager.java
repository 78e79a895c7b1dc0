/*
 * Pairs a URL prefix with a replacement URL. When a request URL, with its scheme removed, starts
 * with the prefix, WebViewClientWrap loads mSingleUrl under the request's own scheme. It applies
 * only when both values are non-empty. Changes take effect on the next request.
 */
package com.meizu.hybrid.webview;

public class SinglePager {

    //单页面以其为开头拦截
    public String mSingleInterceptPrefix;
    //实际需要加载的数据url
    public String mSingleUrl;

    public SinglePager(String singleInterceptPrefix, String singUrl) {
        mSingleInterceptPrefix = singleInterceptPrefix;
        mSingleUrl = singUrl;
    }

    public String getSingleInterceptPrefix() {
        return mSingleInterceptPrefix;
    }

    public void setSingleInterceptPrefix(String singleInterceptPrefix) {
        this.mSingleInterceptPrefix = singleInterceptPrefix;
    }

    public String getSingleUrl() {
        return mSingleUrl;
    }

    public void setSingleUrl(String mSingleUrl) {
        this.mSingleUrl = mSingleUrl;
    }
}
