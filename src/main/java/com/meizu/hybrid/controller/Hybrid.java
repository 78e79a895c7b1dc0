/*
 * Wires a WebView into the hybrid bridge. register takes the activity, base URL and an optional
 * Builder, picks the clients, loads the MIME type map and then configures the view. Configuration
 * builds the handler and event pool from this object's own fields, tags the user agent and
 * installs a BridgeExecutor on the web view client, so that page URLs reach the pool. Typed
 * getters look handlers up in that pool by class-name keys. unRegister drops every reference,
 * empties the pool and the custom lists, and destroys the action bar manager instance.
 */
package com.meizu.hybrid.controller;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meizu.hybrid.actionbar.ActionBarManager;
import com.meizu.hybrid.event.EventBase;
import com.meizu.hybrid.event.MBack;
import com.meizu.hybrid.handler.AnimForwardUrlHandler;
import com.meizu.hybrid.handler.AppInfoUrlHandler;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.handler.DebugUrlHandler;
import com.meizu.hybrid.handler.DeviceInfoUrlHandler;
import com.meizu.hybrid.handler.ForwardUrlHandler;
import com.meizu.hybrid.handler.InteractHandler;
import com.meizu.hybrid.handler.NetworkStatusUrlHandler;
import com.meizu.hybrid.handler.UserDevPkgHandler;
import com.meizu.hybrid.utils.AppInfoUtils;
import com.meizu.hybrid.utils.MimeTypeXMLReader;
import com.meizu.hybrid.webview.HybridChromeClient;
import com.meizu.hybrid.webview.HybridWebViewClient;
import com.meizu.hybrid.webview.WebViewClientWrap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Hybrid {

    /**
     * Each key is a class name, so a lookup finds an entry only if that handler's getHandlerKey
     * returned the same string when the pool registered it.
     */
    public final static String FORWARD_HANDLER_KEY = ForwardUrlHandler.class.getName();
    public final static String ANIM_FORWARD_HANDLER_KEY = AnimForwardUrlHandler.class.getName();
    public final static String APP_INFO_HANDLER_KEY = AppInfoUrlHandler.class.getName();
    public final static String DEBUG_HANDLER_KEY = DebugUrlHandler.class.getName();
    public final static String DEVICE_INFO_HANDLER_KEY = DeviceInfoUrlHandler.class.getName();
    public final static String INTERACT_HANDLER_KEY = InteractHandler.class.getName();
    public final static String NETWORK_HANDLER_KEY = NetworkStatusUrlHandler.class.getName();
    public final static String USER_DEV_PKG_HANDLER_KEY = UserDevPkgHandler.class.getName();
    public final static String M_BACK_EVENT_KEY = MBack.class.getName();
    private final static String FLYME_JS_UA = "FlymeOS";
    private final static String PATH_SEG = "/";

    private Activity mActivity;
    private WebViewClientWrap.PageLoadWatcher mPageLoadWatcher;
    private WebChromeClient mWebChromeClient;
    private HybridWebViewClient mHybridWebViewClient;
    private String mBaseUrl;
    private List<BaseUrlHandler> mCustomHandlers;
    private List<EventBase> mCustomEvents;
    private WebView mWebView;
    private UrlHandlerPool mHandlerAndEventPool;

    public void register(Activity activity, String baseUrl, WebView webView, Builder builder) {
        this.mActivity = activity;
        this.mBaseUrl = baseUrl;
        // Without a builder, the page load watcher and the custom lists stay null, which the pool
        // accepts; a builder with no client set gets the default hybrid clients, built with the
        // base URL.
        if (builder != null) {
            this.mPageLoadWatcher = builder.pageLoadWatcher;
            this.mWebChromeClient = builder.webChromeClient == null ? new HybridChromeClient() : builder.webChromeClient;
            this.mHybridWebViewClient = builder.hybridWebViewClient == null ? new HybridWebViewClient(mBaseUrl) : builder.hybridWebViewClient;
            // The builder's lists are shared rather than copied, so later changes to them,
            // including unRegister's clear, affect both sides.
            this.mCustomHandlers = builder.customHandlers;
            this.mCustomEvents = builder.customEvents;
        } else {
            this.mWebChromeClient = new HybridChromeClient();
            this.mHybridWebViewClient = new HybridWebViewClient(mBaseUrl);
        }

        // A failure while reading the MIME type map is only printed, and setup continues without
        // the map being set on the client.
        try {
            Map<String, String> mimeTypeMap = MimeTypeXMLReader.getInstance(activity.getApplicationContext()).getMimeTypeMap();
            mHybridWebViewClient.setMimeTypeMap(mimeTypeMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This must run after the assignments above, because the pool built there reads the
        // activity, base URL and custom lists through the getters.
        configWebView(webView);
    }

    public UrlHandlerPool getHandlerAndEventPool() {
        return mHandlerAndEventPool;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public List<EventBase> getCustomEvents() {
        return mCustomEvents;
    }

    public List<BaseUrlHandler> getCustomHandlers() {
        return mCustomHandlers;
    }

    public BaseUrlHandler getHandler(String key) {
        // Returns null before register, after unRegister, or when no entry has the key.
        return mHandlerAndEventPool != null ? mHandlerAndEventPool.getHandler(key) : null;
    }

    public ForwardUrlHandler getForwardUrlHandler() {
        // The cast throws ClassCastException if an entry of another type is stored under this key;
        // a missing entry yields null.
        return (ForwardUrlHandler)getHandler(FORWARD_HANDLER_KEY);
    }

    public AnimForwardUrlHandler getAnimForwardUrlHandler() {
        return (AnimForwardUrlHandler)getHandler(ANIM_FORWARD_HANDLER_KEY);
    }

    public AppInfoUrlHandler getAppInfoUrlHandler() {
        return (AppInfoUrlHandler)getHandler(APP_INFO_HANDLER_KEY);
    }

    public DebugUrlHandler getDebugUrlHandler() {
        return (DebugUrlHandler)getHandler(DEBUG_HANDLER_KEY);
    }

    public DeviceInfoUrlHandler getDeviceInfoUrlHandler() {
        return (DeviceInfoUrlHandler)getHandler(DEVICE_INFO_HANDLER_KEY);
    }

    public InteractHandler getInteractHandler() {
        return (InteractHandler)getHandler(INTERACT_HANDLER_KEY);
    }

    public NetworkStatusUrlHandler getNetworkStatusUrlHandler() {
        return (NetworkStatusUrlHandler)getHandler(NETWORK_HANDLER_KEY);
    }

    public UserDevPkgHandler getUserDevPkgHandler() {
        return (UserDevPkgHandler)getHandler(USER_DEV_PKG_HANDLER_KEY);
    }

    /**
     * MBack is registered as an event, yet it is found in the same pool, because events are stored
     * there as BaseUrlHandler values.
     */
    public MBack getMBack() {
        return (MBack)getHandler(M_BACK_EVENT_KEY);
    }

    public void enableUpdateDebugEnv() {
        // Requires register to have run; before that the lookup yields null and the next call
        // throws.
        UserDevPkgHandler userDevPkgHandler = getUserDevPkgHandler();
        userDevPkgHandler.enableUpdateDebug();
    }

    private void configWebView(WebView webView) {
        // The web view is stored before UrlHandlerPool.from because the pool constructor reads it
        // through getWebView and hands it to every handler.
        this.mWebView = webView;
        this.mHandlerAndEventPool = UrlHandlerPool.from(this);
        WebSettings webSettings = webView.getSettings();
        String userAgent = webSettings.getUserAgentString();
        String pkgName = AppInfoUtils.getPackageName(mActivity);
        int versionCode = AppInfoUtils.getVersionCode(mActivity);
        // The tag joins the existing agent, the UA constant, the package name and the version code
        // with slashes; with an empty agent, package com.example.app and version 42, the result is
        // the constant followed by /com.example.app/42.
        if (!TextUtils.isEmpty(userAgent)) {
            webSettings.setUserAgentString(userAgent + PATH_SEG +
                    FLYME_JS_UA + PATH_SEG + pkgName + PATH_SEG + versionCode);
        } else {
            webSettings.setUserAgentString(FLYME_JS_UA + PATH_SEG + pkgName + PATH_SEG + versionCode);
        }
        // From here on, URLs seen by the client reach the pool through the executor.
        mHybridWebViewClient.setHybridBridge(new BridgeExecutor(mHandlerAndEventPool));
        mHybridWebViewClient.setPageLoadWatcher(mPageLoadWatcher);
        webView.setWebViewClient(mHybridWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);
    }

    /**
     * Drops references and empties the collections; after this every getter returns null, and
     * register must run again before the bridge can be used.
     */
    public void unRegister() {
        if (mActivity != null) {
            mActivity = null;
        }
        if (mPageLoadWatcher != null) {
            mPageLoadWatcher = null;
        }
        if (mWebChromeClient != null) {
            mWebChromeClient = null;
        }
        if (mHybridWebViewClient != null) {
            mHybridWebViewClient = null;
        }
        if (mBaseUrl != null) {
            mBaseUrl = null;
        }
        if (mCustomHandlers != null) {
            // Clearing also empties the Builder's own list, since the reference is shared.
            mCustomHandlers.clear();
            mCustomHandlers = null;
        }
        if (mCustomEvents != null) {
            mCustomEvents.clear();
            mCustomEvents = null;
        }
        if (mWebView != null) {
            mWebView = null;
        }
        if (mHandlerAndEventPool != null) {
            // The pool is emptied so it no longer holds the handlers and events.
            mHandlerAndEventPool.clear();
            mHandlerAndEventPool = null;
        }
        // Destroys the shared action bar manager instance returned by getInstance.
        ActionBarManager.getInstance().destroy();
    }

    /**
     * Collects optional settings that register reads directly through package-private fields. Both
     * lists start empty and only grow, so duplicates are kept and nothing is ever removed.
     */
    public static class Builder {
        WebViewClientWrap.PageLoadWatcher pageLoadWatcher;
        WebChromeClient webChromeClient;
        HybridWebViewClient hybridWebViewClient;
        List<BaseUrlHandler> customHandlers;
        List<EventBase> customEvents;

        public Builder() {
            this.customHandlers = new ArrayList<>();
            this.customEvents = new ArrayList<>();
        }

        public Builder pageLoadWatcher(WebViewClientWrap.PageLoadWatcher watcher) {
            this.pageLoadWatcher = watcher;
            return this;
        }

        public Builder webChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        /**
         * If this is left unset, register creates a HybridWebViewClient with the base URL.
         */
        public Builder hybyridWebViewClient(HybridWebViewClient hybridWebViewClient) {
            this.hybridWebViewClient = hybridWebViewClient;
            return this;
        }

        public Builder registerAllCustomHandlers(List<BaseUrlHandler> customHandlers) {
            // A null or empty list is ignored; otherwise its elements are copied in and the
            // caller's list is not kept, and null elements pass through here to be skipped later
            // by the pool.
            if (customHandlers != null && customHandlers.size() > 0) {
                this.customHandlers.addAll(customHandlers);
            }
            return this;
        }

        public Builder registerCustomHandler(BaseUrlHandler handler) {
            if (handler != null) {
                customHandlers.add(handler);
            }
            return this;
        }


        public Builder registerAllCustomEvents(List<EventBase> customEvents) {
            // Same rules as for handlers: null or empty input is ignored and elements are copied.
            if (customEvents != null && customEvents.size() > 0) {
                this.customEvents.addAll(customEvents);
            }
            return this;
        }

        public Builder registerCustomEvent(EventBase event) {
            if (event != null) {
                customEvents.add(event);
            }
            return this;
        }
    }

}
