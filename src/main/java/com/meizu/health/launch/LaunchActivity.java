/*
 * Runs the launch screen. It builds a hybrid web view, may show the advert fragment, and waits for
 * two independent signals: the advert finishing (isAdLoad) and Small setup finishing
 * (isSmallComplete). Whichever signal arrives second calls openMain, unless the user has already
 * backed out (isFinish). openMain logs in, with one silent retry on the relogin error, then on a
 * worker thread sets up the database and devices and fetches the launch config. With a config it
 * dispatches to a push message, a shared link or the main screen; without one it loads the
 * configuration page in the web view and routes back presses to an exit prompt until the page
 * reports it is finished.
 */
package com.meizu.health.launch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.health.R;
import com.meizu.health.jsbridge.WebToolEvent;
import com.meizu.health.jsbridge.WebToolHandler;
import com.meizu.health.log.HLog;
import com.meizu.health.main.jsbridge.WebMainEvent;
import com.meizu.health.main.jsbridge.WebMainHandler;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.main.MainActivity;
import com.meizu.health.main.ui.web.WebActivity;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.net.HNetUtil;
import com.meizu.health.offline.H5OfflineUtil;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.ucenter.UserDetailMgr;
import com.meizu.health.utils.HDialog;
import com.meizu.health.utils.HLauncheId;
import com.meizu.health.utils.HPerfSet;
import com.meizu.health.utils.StatusBarUtils;
import com.meizu.health.widget.alert.HToast;
import com.meizu.health.eventbus.HAbsEvent;
import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.event.MBack;

import net.jaltador.small.HWeb.HWebView;
import net.jaltador.small.Small;

public class LaunchActivity extends BaseActivity {
    private HWebView webView;
    Hybrid hybrid;
    WebMainHandler handler;
    WebMainEvent event;
    WebToolHandler toolHandler;
    WebToolEvent toolEvent;
    MBack mMBack;
    private View layout_container_ads;
    private UserDetailMgr mUserDetailMgr;
    /**
     * Set when a back press leaves the screen. It stops a late advert or Small callback from
     * starting the login flow.
     */
    private boolean isFinish = false;
    /**
     * True once the advert has closed, or at once when the advert is skipped for a configured,
     * logged-in user.
     */
    private boolean isAdLoad = false;
    /**
     * Set by the Small setup callback. openMain needs both this flag and isAdLoad.
     */
    private boolean isSmallComplete = false;
    /**
     * True while the configuration page is loaded. It makes back show an exit prompt and prevents
     * a second load of the page; EVENT_CONFIGUSER_FINISH clears it.
     */
    private boolean isLoadWeb_UserConfig = false;

    /**
     * Login error code that is retried once, silently, before the flow gives up.
     */
    private static final int ERRCODE_RELOGIN = 111026;

    @Override
    public void beforeOnCreate() {
        StatusBarUtils.setFullScreen(this);
    }

    @Override
    public boolean invokeToolbar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_launch;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        HLog.d("onPause");
        if (webView != null) {
            webView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        HLog.d("onResume");
        super.onResume();
        if (webView != null) {
            webView.resume();
        }
    }

    @Override
    public void onDestroy() {
        HLog.d("onDestroy");
        super.onDestroy();
        // The hybrid bridge is unregistered before the web view it was registered on is destroyed.
        // Nulling webView makes the null checks in the UI runnables skip it afterwards.
        if (hybrid != null) {
            hybrid.unRegister();
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onBackPressed() {
        HLog.d(TAG, "onBackPressed");

        // Back is handled in this order: the exit prompt while the configuration page is showing,
        // then the hybrid back handler, then the web history, and only then a normal back.
        // isFinish is set before leaving so that pending launch callbacks do not open the main
        // flow.
        if (!reponseExitUserConfig()) {
            if (mMBack != null && mMBack.onBackPressed()) {
                HLog.d(TAG, "mMBack.onBackPressed");
            } else if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                isFinish = true;
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when it has shown the prompt, so the back press goes no further. Confirming
     * finishes the activity; cancelling keeps the page.
     */
    private boolean reponseExitUserConfig() {
        boolean bConsume = false;
        if (isLoadWeb_UserConfig) {
            HDialog.createPromptDialog(this, "退出示例应用?", "", "确定", "取消", new HDialog.PromptDialogListener() {
                @Override
                public void onSure() {
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
            bConsume = true;
        }
        return bConsume;
    }

    private void displayAdvert() {
        FragmentTransaction fragmentMgr = getSupportFragmentManager().beginTransaction();
        // Runs when the advert times out or is skipped. It opens main only if Small has already
        // finished; otherwise the Small callback will do it.
        Fragment adsFrag = AdsFragment.get(new AdsFragment.AdsDisplayListener() {
            @Override
            public void onComplete() {
                Log.d(TAG, "### ad complete");
                isAdLoad = true;

                // Records that the advert was shown, so autoLogin shows the web view (mode 1)
                // rather than hiding both views.
                LaunchAdsMgr.setAdsLoad(isAdLoad);

                if (isSmallComplete && !isFinish) {
                    openMain();
                }

            }
        });
        fragmentMgr.add(R.id.layout_container_ads, adsFrag).commit();
    }

    private void openMain() {
        Log.d(TAG, "###openMain");

        // The launch id is initialised before login; autoLogin(true) allows one retry.
        HLauncheId.initAppLaunchId();

        autoLogin(true);

    }

    @Override
    public void initActivity() {
        HLog.d("initActivity");

        initWeb();

        boolean hasLogin = UCenterMgr.get().hasLogined();

        mUserDetailMgr = new UserDetailMgr();
        boolean hasUserConfig = mUserDetailMgr.hasLaunchConfig();
        boolean debugUserConfig = HPerfSet.getBoolean("debug_navi_user", false);
        // A logged-in user with a stored config and no debug override skips the advert. isAdLoad
        // becomes true, so Small completion alone triggers openMain, and the false ads flag makes
        // autoLogin hide both views. For example, hasLogin true with hasUserConfig false takes the
        // else branch and shows the advert.
        if (hasLogin && hasUserConfig && !debugUserConfig) {

            isAdLoad = true;
            LaunchAdsMgr.setAdsLoad(false);

        } else {

            displayAdvert();
            LaunchAdsMgr.setAdsLoad(true);

        }
        // Second half of the rendezvous: after setup it opens main only if the advert side is
        // already done.
        Small.setUp(this, new Small.OnCompleteListener() {
            @Override
            public void onComplete() {
                Log.d(TAG, "### small setup onComplete");

                isSmallComplete = true;
                if (isAdLoad && !isFinish) {
                    openMain();
                }

            }
        });
    }

    /**
     * Fills the frame with a new web view (-1 is MATCH_PARENT) and registers two handler/event
     * pairs with the builder. The URL interceptor is added to the builder before register, and the
     * back handler is looked up only after register.
     */
    private void initWeb() {
        HLog.d("initWeb");
        layout_container_ads = findViewById(R.id.layout_container_ads);
        FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.layout_webView);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        webView = new HWebView(this);
        webView.setLayoutParams(layoutParams);

        mFrameLayout.addView(webView);

        String baseUrl = H5OfflineUtil.getBaseUrl();
        Hybrid.Builder builder = new Hybrid.Builder();
        event = new WebMainEvent(this, webView, baseUrl);
        handler = new WebMainHandler(this, webView, baseUrl);
        handler.setEvent(event);
        toolEvent = new WebToolEvent(this, webView, baseUrl);
        toolHandler = new WebToolHandler(this, webView, baseUrl);
        toolHandler.setEvent(toolEvent);
        builder.registerCustomHandler(handler);
        builder.registerCustomEvent(event);
        builder.registerCustomHandler(toolHandler);
        builder.registerCustomEvent(toolEvent);
        hybrid = new Hybrid();
        H5OfflineUtil.setInterceptUrlClient(builder);
        hybrid.register(this, baseUrl, webView, builder);
        mMBack = (MBack) hybrid.getHandler(Hybrid.M_BACK_EVENT_KEY);
    }

    // -1: hide both, 0: show ads only, 1: show web only
    private void setOpenMainMode(int type) {

        // Posted to the UI thread because checkLaunchConfig can reach this method from the worker
        // thread started in autoLogin. Values other than -1, 0 and 1 change nothing.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case -1:
                        UIApi.setWidgetVisible(false, layout_container_ads);
                        UIApi.setWidgetVisible(false, webView);
                        break;
                    case 0:
                        UIApi.setWidgetVisible(true, layout_container_ads);
                        UIApi.setWidgetVisible(false, webView);
                        break;
                    case 1:
                        UIApi.setWidgetVisible(false, layout_container_ads);
                        UIApi.setWidgetVisible(true, webView);
                        break;
                }
            }
        });
    }

    private void autoLogin(final boolean isRetry) {

        // The visibility depends on whether this launch showed the advert: no advert hides both
        // views, an advert leaves the web view visible.
        if (!LaunchAdsMgr.getAdsLoad()) {
            setOpenMainMode(-1);
        } else {
            setOpenMainMode(1);
        }

        boolean hasNet = HNetUtil.hasNetwork(this.getContext());
        boolean hasLogin = UCenterMgr.get().hasLogined();
        HLog.d("### autoLogin:,hasNet:" + hasNet + ",hasLogin:" + hasLogin);
        // Login is attempted with a network or an existing login; otherwise a dialog offers the
        // settings screen, and both of its buttons finish the activity.
        if (hasNet || hasLogin) {
            UCenterMgr.get().requestLogin(this, new UCenterMgr.UcenterAuthListener() {

                @Override
                public void onError(int errcode, String error) {
                    HLog.d("### onError:" + ",code:" + errcode + ",error:" + error);

                    // The retry passes false, so a second relogin error shows the toast and
                    // finishes instead of looping.
                    if (errcode == ERRCODE_RELOGIN && isRetry) {

                        autoLogin(false);
                    } else {

                        HToast.show(getContext(), error);
                        finish();
                    }
                }

                @Override
                public void onSuccess(String result, final int uid) {
                    HLog.d("### onSuccess:" + ",result:" + result + ",uid:" + uid);

                    // Database and device setup run off the UI thread; checkLaunchConfig follows
                    // on the same thread, after both are done.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            LaunchInit mLaunchInit = new LaunchInit(LaunchActivity.this.getContext());
                            mLaunchInit.initDb(uid);
                            mLaunchInit.initDevices();

                            checkLaunchConfig();

                        }
                    }).start();
                }
            });
        } else {

            HDialog.createPromptDialog(getContext(), "无网络连接,请检查网络", "", "设置网络", "取消", new HDialog.PromptDialogListener() {
                @Override
                public void onSure() {
                    final Intent netintent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(netintent);
                    finish();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
    }

    private void checkLaunchConfig() {
        Log.d(TAG, "###checkUserparams");
        if (mUserDetailMgr == null) {
            mUserDetailMgr = new UserDetailMgr();
        }
        mUserDetailMgr.getLaunchConfig(getContext(), new UserDetailMgr.LaunchConfigCallback() {
            @Override
            public void onResponse(boolean hasUserConfig) {
                // The debug flag forces the configuration page even when a config exists.
                boolean debugUserConfig = HPerfSet.getBoolean("debug_navi_user");
                HLog.d("### checkUserConfig:" + ",hasUserConfig:" + hasUserConfig + ",debugUserConfig:" + debugUserConfig);
                if (!debugUserConfig && hasUserConfig) {

                    dispatchActivity();
                } else if (!isLoadWeb_UserConfig) {

                    isLoadWeb_UserConfig = true;
                    setOpenMainMode(1);
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {

                            if (webView != null) {
                                webView.loadUrl("http://h5.example/iot/initialize-page");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the launch intent's extras. A push code wins over a shared link, and only the fallback
     * path finishes this activity.
     */
    private void dispatchActivity() {
        Intent intent = getIntent();

        HLog.d("### dispatchActivity, intent = " + intent);
        if (intent != null) {
            String url_browse = intent.getStringExtra("url_browse_intent");
            // The default of -1 means no push extra; any code of 0 or more opens the message page.
            int code = intent.getIntExtra("push_message_code",-1);
            String body = intent.getStringExtra("push_message_body");
            HLog.d("url_browse:" + url_browse+",code:"+code+",body:"+body);
            if (-1 < code) {
                Intent in = new Intent();
                in.putExtra("url_web", "http://h5.example/iot/my-message");
                startActivity(WebActivity.class, in);
            } else if (!TextUtils.isEmpty(url_browse)) {
                Intent in = new Intent();
                in.putExtra("title_web", "分享");
                in.putExtra("url_web", "http://h5.example/iot");
                startActivity(WebActivity.class, in);
            } else {
                handleNextActivity();
            }
        } else {

            handleNextActivity();
        }
    }

    /**
     * Starts the main screen and removes the launch screen from the back stack.
     */
    private void handleNextActivity() {
        startActivity(MainActivity.class);
        finish();
    }

    @Override
    public void onHandleEventMessage(int id, Bundle params) {
        HLog.d("onHandleEventMessage" + id);
        // When configuration finishes, the flag is cleared so back no longer prompts, and the
        // launch then continues as if a config had been found. A back event from the custom web
        // page marks the advert as shown and goes straight to the main screen.
        if (id == HAbsEvent.EVENT_CONFIGUSER_FINISH) {
            // launch config set up in the web page
            isLoadWeb_UserConfig = false;
            dispatchActivity();
        } else if (id == HAbsEvent.EVENT_CUSTOMWEB_BACK) {
            LaunchAdsMgr.setAdsLoad(true);
            handleNextActivity();
        }
    }
}
