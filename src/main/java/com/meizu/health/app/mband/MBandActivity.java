/*
 * Hosts a full-screen, portrait web view that runs the band's H5 page and connects it to a BLE
 * device through a Hybrid pool of handlers and events. onCreate builds the web view and reads
 * pkgName and h5Url from the hardware record for device id 1. It then registers the data, set,
 * URL, launch and tool handler/event pairs on a Hybrid.Builder and binds ProxyService. When the
 * bind completes, the connection gets the device for pkgName, puts the device handler and event
 * straight into the registered hybrid's pool and loads h5Url. Resume and pause attach and detach
 * the device callback, and back presses go to the page's MBack first, then to web history.
 */
package com.meizu.health.app.mband;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.IBleDevice;
import com.meizu.health.jsbridge.BleDataEvent;
import com.meizu.health.jsbridge.BleDataHandler;
import com.meizu.health.jsbridge.BleDeviceEvent;
import com.meizu.health.jsbridge.BleDeviceHandler;
import com.meizu.health.jsbridge.BleLaunchEvent;
import com.meizu.health.jsbridge.BleLaunchHandler;
import com.meizu.health.jsbridge.BleSetEvent;
import com.meizu.health.jsbridge.BleSetHandler;
import com.meizu.health.jsbridge.IHybridExtra;
import com.meizu.health.jsbridge.WebToolEvent;
import com.meizu.health.jsbridge.WebToolHandler;
import com.meizu.health.jsbridge.WebUrlEvent;
import com.meizu.health.jsbridge.WebUrlHandler;
import com.meizu.health.log.HLog;
import com.meizu.health.offline.H5OfflineUtil;
import com.meizu.health.service.ProxyService;
import com.meizu.health.utils.SmartBarUtils;
import com.meizu.health.utils.StatusBarUtils;
import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.event.MBack;
import com.meizu.hybrid.handler.DeviceInfoUrlHandler;

import net.jaltador.small.HBaseUi.BaseAppCompatActivity;
import net.jaltador.small.HWeb.HPagerWatcher;
import net.jaltador.small.HWeb.HWebView;

public class MBandActivity extends BaseAppCompatActivity {
    private static final String TAG = MBandActivity.class.getSimpleName();
    protected HWebView webView;
    protected String pkgName;
    protected String h5Url;
    protected IBleDevice bleDevice;
    /**
     * Read once when the activity is built and passed to every handler, every event and
     * hybrid.register, so they all share one base URL.
     */
    protected String baseUrl = H5OfflineUtil.getBaseUrl();
    protected int deviceId;
    protected Hybrid hybrid;
    protected Hybrid.Builder builder;
    protected BleDataHandler bleDataHandler;
    protected BleDataEvent bleDataEvent;
    protected BleSetHandler bleSetHandler;
    protected BleSetEvent bleSetEvent;
    protected BleLaunchHandler bleLaunchHandler;
    protected BleLaunchEvent bleLaunchEvent;
    protected IHybridExtra hybridExtra;
    private WebUrlHandler webUrlHandler;
    private WebUrlEvent webEvent;
    private MBack mBack;
    private WebToolHandler webToolHandler;
    private WebToolEvent webToolEvent;
    BleDeviceHandler bleDeviceHandler;
    BleDeviceEvent bleDeviceEvent;
    /**
     * Set when the bind completes and reset to null on disconnect; it supplies the device looked
     * up by pkgName.
     */
    private ProxyService myServiceBinder;

    private ServiceConnection myConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called once the service is bound; wires the BLE device into the hybrid bridge
            // and then loads the H5 page.
            myServiceBinder = ((ProxyService.MyBinder) service)
                    .getService();
            Log.d("ServiceConnection", "connected");
            String baseUrl = H5OfflineUtil.getBaseUrl();

            // pkgName comes from the hardware record read in onCreate, so if that record was
            // missing, the lookup runs with null.
            bleDevice = myServiceBinder.getBleDevice(pkgName);
            bleDevice.init(false);

            bleDeviceHandler = new BleDeviceHandler(MBandActivity.this, webView, baseUrl);
            bleDeviceEvent = new BleDeviceEvent(MBandActivity.this, webView, baseUrl);
            bleDeviceHandler.setBleDevice(bleDevice);
            // The device's callback is the bridge event, so device updates reach the page; onPause
            // clears it and onResume sets it again.
            bleDevice.setCallback(bleDeviceEvent);

            // These two entries are put into the pool of the already registered hybrid rather than
            // the builder, because the device exists only after the bind.
            hybrid.getHandlerAndEventPool().put(bleDeviceHandler.getHandlerKey(), bleDeviceHandler);
            hybrid.getHandlerAndEventPool().put(bleDeviceEvent.getHandlerKey(), bleDeviceEvent);

            hybridExtra = new HybridExtra(hybrid);
            hybridExtra.add();

            HealthDataDbHelper dao = HealthDataDbHelper.getInstance(MBandActivity.this);
            JsonObject object = dao.queryBleHardware(pkgName);
            // h5Url is replaced only when a record exists for pkgName; otherwise it keeps the
            // value read in onCreate, which may be null.
            if (object != null) {
                h5Url = dao.queryBleHardware(deviceId).get("h5Url").getAsString();
            }

            // The page load waits until this point, so the device handler and event are already in
            // the pool when the page's scripts run.
            webView.loadUrl(h5Url);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            myServiceBinder = null;
            Log.d("ServiceConnection", "disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which comes later in this method;
        // Android throws if the order is reversed.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }

        ViewGroup contentFrameLayout = (ViewGroup) findViewById(android.R.id.content);
        View parentView = contentFrameLayout.getChildAt(0);
        // Guarded because the content frame may have no child yet; setFitsSystemWindows exists
        // only from API 14.
        if (parentView != null && Build.VERSION.SDK_INT >= 14) {
            parentView.setFitsSystemWindows(true);
        }

        StatusBarUtils.setActionStatusBarColor(this, "#59c8d3",true);
        SmartBarUtils.hide(getWindow().getDecorView());
        // The web view must exist before initHybrid, which passes it to every handler and event.
        webView = new HWebView(this);

        RelativeLayout rl = new RelativeLayout(this);
        ViewGroup.LayoutParams rlParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.addView(webView, 0, rlParams);
        setContentView(rl);
        rl.setGravity(Gravity.CENTER);

        // The device id is fixed at 1, and that hardware row supplies pkgName and h5Url; without
        // the row, both stay null.
        deviceId = 1;
        HealthDataDbHelper dao = HealthDataDbHelper.getInstance(this);
        JsonObject object = dao.queryBleHardware(deviceId);
        if (object != null) {
            pkgName = object.get("pkgName").getAsString();
            h5Url = dao.queryBleHardware(deviceId).get("h5Url").getAsString();
        }

        // initHybrid has to run before bindService, because the connection callback uses hybrid
        // and webView.
        initHybrid();
        bindService();
    }

    /**
     * Builds one handler and one event per feature and links each handler to its paired event. It
     * registers both on the builder and then registers the builder with the web view, so the
     * Hybrid's pool can route page calls to handlers and pass results back through events.
     */
    private void initHybrid() {
        hybrid = new Hybrid();
        builder = new Hybrid.Builder();
        bleDataHandler = new BleDataHandler(this, webView, baseUrl);
        bleDataEvent = new BleDataEvent(this, webView, baseUrl);
        bleDataHandler.setEvent(bleDataEvent);
        builder.registerCustomHandler(bleDataHandler);
        builder.registerCustomEvent(bleDataEvent);

        bleSetHandler = new BleSetHandler(this, webView, baseUrl);
        bleSetEvent = new BleSetEvent(this, webView, baseUrl);
        bleSetHandler.setEvent(bleSetEvent);
        builder.registerCustomHandler(bleSetHandler);
        builder.registerCustomEvent(bleSetEvent);

        webUrlHandler = new WebUrlHandler(this, webView, baseUrl);
        webEvent = new WebUrlEvent(this, webView, baseUrl);
        webUrlHandler.setEvent(webEvent);
        builder.registerCustomHandler(webUrlHandler);
        builder.registerCustomEvent(webEvent);

        bleLaunchHandler = new BleLaunchHandler(this, webView, baseUrl);
        bleLaunchEvent = new BleLaunchEvent(this, webView, baseUrl);
        bleLaunchHandler.setEvent(bleLaunchEvent);
        builder.registerCustomHandler(bleLaunchHandler);
        builder.registerCustomEvent(bleLaunchEvent);

        webToolEvent = new WebToolEvent(this, webView, baseUrl);
        webToolHandler = new WebToolHandler(this, webView, baseUrl);
        webToolHandler.setEvent(webToolEvent);
        builder.registerCustomHandler(webToolHandler);
        builder.registerCustomEvent(webToolEvent);

        // Registered without a paired event; the page-load watcher is attached on the same
        // builder.
        builder.registerCustomHandler(new DeviceInfoUrlHandler());
        builder.pageLoadWatcher(new HPagerWatcher());

        // Offline URL interception is configured on the builder before hybrid.register receives
        // it.
        H5OfflineUtil.setInterceptUrlClient(builder);
        hybrid.register(this, baseUrl, webView, builder);
        // Looked up only after register, since the MBack handler comes from the registered hybrid;
        // it may be null, and onBackPressed checks for that.
        mBack = (MBack) hybrid.getHandler(Hybrid.M_BACK_EVENT_KEY);
    }

    private void bindService() {
        Intent i = new Intent(MBandActivity.this, ProxyService.class);
        bindService(i, myConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate; the web view is destroyed afterwards.
        unbindService(myConnection);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resume();
        }
        // bleDevice stays null until the service connects, so a resume before binding skips this.
        if(bleDevice!=null){
            bleDevice.setCallback(bleDeviceEvent);
        }
        HLog.d("MBandActivity onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        if(bleDevice!=null){
            // Detaching while paused stops device events from reaching the page in the background.
            bleDevice.setCallback(null);
        }
        if (webView != null) {
            webView.pause();
        }
        HLog.d("MBandActivity onPause");
    }

    @Override
    public void onBackPressed() {
        HLog.d(TAG, "MBandActivity onBackPressed");
        // The page gets the first chance to consume Back; if it doesn't, the web view steps back
        // in its history, and only then does the activity close.
        if (mBack != null && mBack.onBackPressed()) {
            HLog.d(TAG, "mMBack.onBackPressed");
            return;
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
