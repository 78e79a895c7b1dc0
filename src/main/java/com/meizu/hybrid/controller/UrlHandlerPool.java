/*
 * Keeps every URL handler and event in one map keyed by each entry's getHandlerKey, built from a
 * Hybrid's current state. The constructor copies the activity, web view, base URL and custom
 * lists, then registers in order the built-in handlers, the custom handlers, the built-in back
 * event and the custom events. Each entry is given the shared activity, base URL and web view
 * before it is stored. BridgeExecutor and Hybrid later look entries up by key.
 */
package com.meizu.hybrid.controller;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.meizu.hybrid.event.EventBase;
import com.meizu.hybrid.event.MBack;
import com.meizu.hybrid.handler.AppInfoUrlHandler;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.handler.DebugUrlHandler;
import com.meizu.hybrid.handler.DeviceInfoUrlHandler;
import com.meizu.hybrid.handler.ForwardUrlHandler;
import com.meizu.hybrid.handler.InteractHandler;
import com.meizu.hybrid.handler.NetworkStatusUrlHandler;
import com.meizu.hybrid.handler.UIUrlHandler;
import com.meizu.hybrid.handler.UserDevPkgHandler;

import java.util.HashMap;
import java.util.List;

public class UrlHandlerPool extends HashMap<String, BaseUrlHandler> {

    private Activity mParentActivity;
    private String mBaseUrl;
    private WebView mWebView;
    private List<BaseUrlHandler> mCustomHandlers;
    private List<EventBase> mCustomEvents;

    /**
     * The Hybrid's web view must already be set when this runs, because every handler is handed it
     * during registration.
     */
    private UrlHandlerPool(Hybrid hybrid) {
        this.mParentActivity = hybrid.getActivity();
        this.mWebView = hybrid.getWebView();
        this.mBaseUrl = hybrid.getBaseUrl();
        this.mCustomHandlers = hybrid.getCustomHandlers();
        this.mCustomEvents = hybrid.getCustomEvents();
        registerHandlerAndEvent();
    }

    private void registerHandlerAndEvent() {
        registerHandlers();
        registerEvents();
    }

    /**
     * A later put with an existing key replaces the earlier entry, so a custom handler can
     * override a built-in handler that has the same key.
     */
    private void registerHandlers() {
        registerUrlHandler(new UIUrlHandler());
        registerUrlHandler(new ForwardUrlHandler());
        registerUrlHandler(new NetworkStatusUrlHandler());
        registerUrlHandler(new DebugUrlHandler());
        registerUrlHandler(new DeviceInfoUrlHandler());
        registerUrlHandler(new InteractHandler());
        registerUrlHandler(new AppInfoUrlHandler());
        registerUrlHandler(new UserDevPkgHandler());
        if (mCustomHandlers != null) {
            for (BaseUrlHandler handler : mCustomHandlers) {
                registerUrlHandler(handler);
            }
        }
    }

    /**
     * Events are registered after handlers, so an event whose key matches a handler's key replaces
     * that handler.
     */
    private void registerEvents() {
        registerEvent(new MBack());
        if (mCustomEvents != null) {
            for (EventBase event : mCustomEvents) {
                registerEvent(event);
            }
        }
    }

    public static UrlHandlerPool from(Hybrid hybrid) {
        return new UrlHandlerPool(hybrid);
    }

    public BaseUrlHandler getHandler(String key) {
        // A null or empty key returns null without a map lookup; an unknown key also returns null.
        return !TextUtils.isEmpty(key) ? get(key) : null;
    }

    private void registerUrlHandler(BaseUrlHandler handler) {
        // Null entries, including null elements in the custom lists, are skipped.
        if (handler != null) {
            handler.setActivity(mParentActivity);
            handler.setBaseUrl(mBaseUrl);
            handler.setWebView(mWebView);
            put(handler.getHandlerKey(), handler);
        }
    }

    private void registerEvent(EventBase eventBase) {
        if (eventBase != null) {
            eventBase.setActivity(mParentActivity);
            eventBase.setBaseUrl(mBaseUrl);
            eventBase.setWebView(mWebView);
            put(eventBase.getHandlerKey(), eventBase);
        }
    }

    public Activity getParentActivity() {
        return mParentActivity;
    }

}
