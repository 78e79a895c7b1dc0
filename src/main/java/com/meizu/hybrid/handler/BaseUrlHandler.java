/*
 * Dispatches a bridge URI from the web page to a public method of the concrete handler, chosen by
 * the first path segment. handleUrl copies the req_sn, host, method name, value and ext parts into
 * a UriInfo. invokeMethod looks up the host/method pair in a cache; on a miss it scans the class's
 * public methods by reflection, requires the @HandlerMethod annotation, and caches a
 * HandlerMethodInfo that performs the call. The Activity, WebView and base URL are injected
 * through setters for subclasses to use.
 */
package com.meizu.hybrid.handler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meizu.hybrid.exception.HandlerMethodError;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.HandlerMethodInfo;
import com.meizu.hybrid.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BaseUrlHandler implements UrlHandler {

    private static final String TAG = BaseUrlHandler.class.getSimpleName();

    /**
     * Keyed by "host/method" in insertion order. Only successful lookups are stored, so an unknown
     * method name is searched again on every call.
     */
    private final HashMap<String, HandlerMethodInfo> mHandlerMethodsCache = new LinkedHashMap<>();
    protected String mBaseUrl = "";

    /**
     * Filled on the first cache miss and then reused; getMethods also returns inherited public
     * methods, such as listen and removeListen from EventBase.
     */
    private Method[] mHandlerMethods;

    protected Activity mActivity;
    protected WebView mWebView;

    @Override
    public String getHandlerKey() {
        return this.getClass().getName();
    }

    @Override
    public final void handleUrl(Uri uri) {

        String req_sn = uri.getQueryParameter("req_sn");
        final String host = uri.getHost();
        // The URI must have at least one path segment, and the first one names the method; e.g. a
        // path of /startWebPage selects startWebPage.
        String methodName = uri.getPathSegments().get(0);

        // value carries the call's arguments and ext carries extra data; both go to
        // HandlerMethodInfo.invoke as raw strings.
        final String value = uri.getQueryParameter("value");
        String addition = uri.getQueryParameter("ext");
        UriInfo uriInfo = new UriInfo(req_sn, host, methodName, value, addition);
        invokeMethod(uriInfo);
    }

    /**
     * Returns "" when the URI or name is missing, but Uri.getQueryParameter still returns null
     * when the parameter is absent from the URI.
     */
    protected String getQueryParam(Uri uri, String param) {
        return (uri == null || TextUtils.isEmpty(param)) ? "" : uri.getQueryParameter(param);
    }

    /**
     * Skips empty strings as well as null, so the key is left out of the JSON rather than set to
     * "".
     */
    protected void addMethodParam(JsonObject obj, String param, String value) {
        if (obj != null && !TextUtils.isEmpty(param) && !TextUtils.isEmpty(value)) {
            obj.addProperty(param, value);
        }
    }

    protected void addMethodParam(JsonObject obj, String param, boolean value) {
        if (obj != null && !TextUtils.isEmpty(param)) {
            obj.addProperty(param, value);
        }
    }

    protected void addMethodParam(JsonObject obj, String param, Number value) {
        if (obj != null && !TextUtils.isEmpty(param) && value != null) {
            obj.addProperty(param, value);
        }
    }

    protected void addMethodParam(JsonObject obj, String param, char value) {
        if (obj != null && !TextUtils.isEmpty(param)) {
            obj.addProperty(param, value);
        }
    }

    public class UriInfo {

        String reqSn;
        String host;
        String methodName;
        String value;
        String addition;

        public UriInfo(String reqSn, String host, String methodName, String value, String addition) {
            this.reqSn = reqSn;
            this.host = host;
            this.methodName = methodName;
            this.value = value;
            this.addition = addition;
        }
    }


    private void invokeMethod(UriInfo uriInfo) {

        // Example: host "forward" with segment "startWebPage" gives the cache key
        // "forward/startWebPage".
        String classAndMethod = uriInfo.host + "/" + uriInfo.methodName;
        HandlerMethodInfo handlerMethodInfo = mHandlerMethodsCache.get(classAndMethod);

        if (handlerMethodInfo == null) {
            // Must run before generateHandlerMethodInfo, which iterates mHandlerMethods without a
            // null check.
            initHandlerMethods();
            try {
                handlerMethodInfo = generateHandlerMethodInfo(uriInfo.host, uriInfo.methodName);
                mHandlerMethodsCache.put(classAndMethod, handlerMethodInfo);
            } catch (HandlerMethodError e) {
                e.printStackTrace();
            }
        }

        if (handlerMethodInfo != null) {
            try {
                handlerMethodInfo.invoke(uriInfo.reqSn, uriInfo.value, uriInfo.addition);
            } catch (HandlerMethodError e) {
                e.printStackTrace();
                LogUtils.e(mActivity, e.getMessage());
                LogUtils.e(TAG, e.getMessage());
            }
        }
    }


    private void initHandlerMethods() {
        if (mHandlerMethods == null) {
            mHandlerMethods = this.getClass().getMethods();
        }
    }

    private HandlerMethodInfo generateHandlerMethodInfo(String host, String methodName) throws HandlerMethodError {
        HandlerMethodInfo handlerMethodInfo = null;
        // 遍历 java 公共方法，看是否有 methodName 方法
        for(Method method : mHandlerMethods){
            String method_name = method.getName();
            if(method_name.equals(methodName)){
                // 是 @HandlerMethod 方法才做响应，否则抛出异常
                validateHandlerMethod(method);
                handlerMethodInfo = new HandlerMethodInfo(this, method, host, methodName);
                break;
            }
        }
        if(handlerMethodInfo == null){
            Log.e(TAG, methodName+" has no defined in native interface");
            throw new HandlerMethodError("non method matched");
        }

        return handlerMethodInfo;
    }

    private void validateHandlerMethod(Method method) throws HandlerMethodError {

        HandlerMethod handlerMethod = method.getAnnotation(HandlerMethod.class);
        if (handlerMethod == null) {
            throw new HandlerMethodError(method.getName() + "can't be invoke by Javascript! @HandlerMethod annotation couldn't be found!");
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setBaseUrl(String url) {
        mBaseUrl = url;
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }
}
