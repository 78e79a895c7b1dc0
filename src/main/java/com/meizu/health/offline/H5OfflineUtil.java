/*
 * Controls whether the hybrid web pages load from offline resources, using two boolean switches
 * stored through HPerfSet. initAndUpdate clears the old web caches, starts the offline source and
 * runs the resource update on a background thread. setInterceptUrlClient then builds a web view
 * client that rewrites matching page, font and favicon URLs to their offline targets. appContext
 * and mBaseUrl are assigned only in initAndUpdate, so clearHybridWebCache, getBaseUrl and
 * setInterceptUrlClient see whatever that method last stored.
 */
package com.meizu.health.offline;

import android.content.Context;

import com.meizu.health.log.HLog;
import com.meizu.health.utils.HPerfSet;
import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.handler.UserDevPkgHandler;
import com.meizu.hybrid.update.AbsHybridUpdateManager;
import com.meizu.hybrid.update.DefaultHybridUpdateManager;
import com.meizu.hybrid.update.config.DefaultHybridSourceConfigImpl;
import com.meizu.hybrid.update.config.IHybridSourceConfig;
import com.meizu.hybrid.update.helper.FileUtil;
import com.meizu.hybrid.update.offline.AbsHybridSourceManager;
import com.meizu.hybrid.update.offline.DefaultHybridSourceManager;
import com.meizu.hybrid.webview.HybridWebViewClient;
import com.meizu.hybrid.webview.ReplaceRegRule;
import com.meizu.hybrid.webview.SinglePager;

import java.util.ArrayList;
import java.util.List;

public class H5OfflineUtil {
    /**
     * Stored by initAndUpdate; while it is still null, clearHybridWebCache deletes nothing.
     */
    private static Context appContext;
    private static final String KEY_OFFLINE = "key_offline_switch";
    private static final String KEY_UPDATE = "key_update_switch";
    /**
     * Set only when initAndUpdate runs with the offline switch on, from the source manager's base
     * URL; later read by getBaseUrl and setInterceptUrlClient.
     */
    private static String mBaseUrl;

    //固定url
    public static final String URL_TARGET = "//static.example/resources/iot/iot.html";
    /**
     * Paired with URL_TARGET as the single-page rule in setInterceptUrlClient, so requests
     * matching this prefix are answered from the offline page.
     */
    public static final String HOST_FILT = "//pages.example/iot";

    /**
     * Used with a REPLACE rule, so font requests under this prefix are rewritten to the
     * URL_TARGET_FONTS prefix.
     */
    public static final String URL_FILT_FONTS = "//pages.example/resources/iot/fonts/";
    public static final String URL_TARGET_FONTS = "//static.example/resources/iot/fonts/";

    /**
     * Used with an OVERRIDE rule rather than REPLACE, so the favicon request is answered from
     * URL_TARGET_FAVICON.
     */
    public static final String URL_FILT_FAVICON = "//pages.example/favicon.ico";
    public static final String URL_TARGET_FAVICON = "//static.example/resources/iot/img/favicon.ico";
    /**
     * Returns an empty string whenever the offline switch is off, even if mBaseUrl still holds a
     * value from an earlier initAndUpdate.
     */
    public static String getBaseUrl() {
        return isOffline()?mBaseUrl:"";
    }

    public static void setEnableUpdate(boolean enable) {
         HPerfSet.putBoolean(KEY_UPDATE,enable);
    }

    /**
     * Defaults to false, so update debugging stays off until setEnableUpdate(true) has been
     * stored.
     */
    public static boolean isEnableUpdate() {
        return HPerfSet.getBoolean(KEY_UPDATE, false);
    }

    public static void enableOffline(boolean enable) {
        HPerfSet.putBoolean(KEY_OFFLINE,enable);
    }

    /**
     * Defaults to true, so offline mode is on until enableOffline(false) has been stored.
     */
    public static boolean isOffline() {
        return HPerfSet.getBoolean(KEY_OFFLINE, true);
    }

    /**
     * With the offline switch off this only records the context; nothing is cleared, initialized
     * or updated.
     */
    public static void initAndUpdate(Context context) {
        HLog.d("initAndUpdate");
        appContext = context;
        if (H5OfflineUtil.isOffline()) {
            //首先清除之前的
            clearHybridWebCache();
            //必须先初始化
            DefaultHybridSourceManager mDefaultHybridSourceManager = new DefaultHybridSourceManager(context);
            mBaseUrl = mDefaultHybridSourceManager.getBaseUrl();
            // Initialization completes through the observer, which here only logs the result; this
            // method does not wait for it.
            mDefaultHybridSourceManager.initHybridSource(new AbsHybridSourceManager.HybridSourceObserver() {
                @Override
                public void onInitialized(boolean b) {
                    HLog.d("onInitialized:"+b);
                }
            });
            //update
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //如果你需要有自定义的配置比如接口地址、业务需要的参数
                    //请实现IHybridUpdateManager接口或者继承AbsHybridUpdateManager类并重写对应接口
                    DefaultHybridUpdateManager hybridUpdateManager = new DefaultHybridUpdateManager(appContext);
                    HLog.d("isEnableUpdate:"+isEnableUpdate());
                    if (isEnableUpdate()) {
                        UserDevPkgHandler.UpdateDebugInfo.enableUpdateDebug();
                    } else {
                        UserDevPkgHandler.UpdateDebugInfo.disableUpdateDebug();
                    }
                    hybridUpdateManager.handleHybridUpdate();
                }
            }).start();
        }
    }

    /**
     * Call this after initAndUpdate, because the client is built with mBaseUrl. When offline is
     * off, the builder is left untouched and the web caches are cleared instead.
     */
    public static void setInterceptUrlClient(Hybrid.Builder builder) {
        //set WebViewClient to intercept url
        if (isOffline()) {
            HybridWebViewClient mHybridWebViewClient = new HybridWebViewClient(mBaseUrl);
            List<ReplaceRegRule> regrules = new ArrayList<>();
            // Two rewrite rules go into the list: a REPLACE rule that maps the font prefix and an
            // OVERRIDE rule for the favicon.
            ReplaceRegRule regrule = new ReplaceRegRule(URL_FILT_FONTS, URL_TARGET_FONTS, ReplaceRegRule.Rule.REPLACE);
            regrules.add(regrule);
            ReplaceRegRule regrule1 = new ReplaceRegRule(URL_FILT_FAVICON, URL_TARGET_FAVICON, ReplaceRegRule.Rule.OVERRIDE);
            regrules.add(regrule1);
            mHybridWebViewClient.setRegRuleList(regrules);//列表url拦截替换
            SinglePager mSinglePager = new SinglePager(HOST_FILT, URL_TARGET);
            mHybridWebViewClient.setSinglePager(mSinglePager);//主Url拦截替换
            // A null builder is allowed; the client is then built but never attached.
            if (builder != null) {
                builder.hybyridWebViewClient(mHybridWebViewClient);
            }
        } else {
            clearHybridWebCache();
        }

    }
    /**
     * An update manager that supplies DefaultHybridSourceConfigImpl as its source configuration.
     */
    public static class HealthHybridUpdateManager extends AbsHybridUpdateManager {
        public HealthHybridUpdateManager(Context context) {
            super(context);
        }

        @Override
        public IHybridSourceConfig initHybridSourceConfig() {
            return new DefaultHybridSourceConfigImpl();
        }
    }

    /**
     * Deletes two directories: "webcache" under the app files directory and "webviewCache" under
     * the app cache directory.
     */
    private static void clearHybridWebCache() {
        HLog.d("clearHybridWebCache");
        if (appContext != null) {
            String webcache = appContext.getFilesDir().getAbsolutePath() + "/webcache";
            String webviewCache = appContext.getCacheDir().getAbsolutePath() + "/webviewCache";
            FileUtil.deleteDirectory(webcache);
            FileUtil.deleteDirectory(webviewCache);
        }
    }

}
