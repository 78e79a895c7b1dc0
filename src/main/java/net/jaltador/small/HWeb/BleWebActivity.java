/*
 * Hosts a full-screen portrait web page that drives a BLE device through a hybrid JavaScript
 * bridge. onCreate sets up the window and an HWebView, initHybrid registers handler/event pairs,
 * and then ProxyService is bound. Only after the service connects is the device fetched by
 * pkgName, wired to its bridge handler and event, and the page URL read from the local hardware
 * table and loaded. onResume and onPause attach and detach the device callback, and onDestroy
 * unbinds and then tears down the device, the hybrid and the web view.
 */
package net.jaltador.small.HWeb;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.jaltador.small.HBaseUi.BaseAppCompatActivity;

public class BleWebActivity extends BaseAppCompatActivity {
    private static final String TAG = BleWebActivity.class.getSimpleName();

    /**
     * Read once when the activity is constructed and passed to every handler and event built in
     * initHybrid.
     */
    private String baseUrl = H5OfflineUtil.getBaseUrl();

    protected HWebView webView;
    protected Hybrid.Builder builder;
    protected Hybrid hybrid;

    protected BleDataHandler bleDataHandler;
    protected BleDataEvent bleDataEvent;
    protected BleSetHandler bleSetHandler;
    protected BleSetEvent bleSetEvent;
    private WebUrlHandler webUrlHandler;
    private WebUrlEvent webEvent;
    protected BleLaunchHandler bleLaunchHandler;
    protected BleLaunchEvent bleLaunchEvent;

    private WebToolHandler webToolHandler;
    private WebToolEvent webToolEvent;
    private BleDeviceEvent bleDeviceEvent;
    private BleDeviceHandler bleDeviceHandler;
    private IHybridExtra hybridExtra;
    private MBack mBack;

    /**
     * Stays null until onServiceConnected runs, so each lifecycle method checks it before use.
     */
    private IBleDevice bleDevice;
    private ProxyService myServiceBinder;
    /**
     * Keys the device lookup, the hardware table query and the reflective extra class name; it
     * stays null when the launch intent has no non-empty "pkgName" extra.
     */
    private String pkgName;
    private String h5Url;
    private int deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme and window feature are applied before super.onCreate and before any content is
        // set, because Android rejects requestWindowFeature once content has been added.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = null;
        // Any failure while hiding the action bar is only printed, so the rest of the screen setup
        // still runs.
        try {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewGroup contentFrameLayout = (ViewGroup) findViewById(android.R.id.content);
        // The content frame may have no child yet at this point, so setFitsSystemWindows is
        // applied only when a child exists and the API level is 14 or higher.
        View parentView = contentFrameLayout.getChildAt(0);

        if (parentView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parentView.setFitsSystemWindows(true);
        }
        StatusBarUtils.setActionStatusBarColor(this, "#59c8d3", true);
        SmartBarUtils.hide(getWindow().getDecorView());

        // The web view is created in code and added at index 0 of a RelativeLayout that fills the
        // screen and becomes the whole content view.
        webView = new HWebView(getApplicationContext());
        RelativeLayout wv_layout = new RelativeLayout(this);
        ViewGroup.LayoutParams layoutParamsWW = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        wv_layout.addView(webView, 0, layoutParamsWW);
        setContentView(wv_layout);
        wv_layout.setGravity(Gravity.CENTER);
        Intent intent = getIntent();
        if(!TextUtils.isEmpty(intent.getStringExtra("pkgName"))){
            pkgName = intent.getStringExtra("pkgName");
        }
        // The web view must exist before initHybrid, because every handler and event captures it.
        // The hybrid must be built before binding, because onServiceConnected writes into its
        // handler pool.
        initHybrid();

        bindService();

    }

    private void initHybrid() {
        hybrid = new Hybrid();
        builder = new Hybrid.Builder();

        //default event handler initialization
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
        // This handler is registered without a paired event.
        builder.registerCustomHandler(new DeviceInfoUrlHandler());

        builder.pageLoadWatcher(new HPagerWatcher());

        // The offline URL interceptor is installed on the builder, so it takes effect when the
        // builder is registered.
        H5OfflineUtil.setInterceptUrlClient(builder);

        hybrid.register(this, baseUrl, webView, builder);

        // Looked up only after register has run. onBackPressed tolerates it being null.
        mBack = (MBack) hybrid.getHandler(Hybrid.M_BACK_EVENT_KEY);
    }

    private void bindService() {
        Intent bindIntent = new Intent(this, ProxyService.class);
        bindService(bindIntent, myConnection, BIND_AUTO_CREATE);
    }

    /**
     * Runs on the main thread once ProxyService is bound. The device-dependent bridge parts and
     * the page load happen here rather than in onCreate.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 返回一个MyService对象
            myServiceBinder = ((ProxyService.MyBinder) service).getService();
            Log.d("ServiceConnection", "connected");
            String baseUrl = H5OfflineUtil.getBaseUrl();
            // init(false) is called on the device for this package. The handler receives the
            // device, and the device reports back through the event, so messages flow page →
            // handler → device and device → event → page.
            bleDevice = myServiceBinder.getBleDevice(pkgName);
            bleDevice.init(false);
            bleDeviceHandler = new BleDeviceHandler(BleWebActivity.this,webView,baseUrl);
            bleDeviceEvent = new BleDeviceEvent(BleWebActivity.this,webView,baseUrl);
            bleDeviceHandler.setBleDevice(bleDevice);
            bleDevice.setCallback(bleDeviceEvent);
            // The device handler and event are added straight into the live pool under their own
            // keys, because register has already run by the time they exist.
            hybrid.getHandlerAndEventPool().put(bleDeviceHandler.getHandlerKey(), bleDeviceHandler);
            hybrid.getHandlerAndEventPool().put(bleDeviceEvent.getHandlerKey(), bleDeviceEvent);
            // Adds the optional package-specific extension to the hybrid when its class can be
            // loaded.
            hybridExtra = getHybridExtra(hybrid);
            if (hybridExtra != null) {
                hybridExtra.add();
            }

            HealthDataDbHelper healthDataDbHelper = HealthDataDbHelper.getInstance(BleWebActivity.this);
            // If there is no row, or the row has no "h5Url" field, h5Url keeps its previous value.
            // With a null or empty URL nothing is loaded.
            JsonObject jsonObject = healthDataDbHelper.queryBleHardware(pkgName);
            if (jsonObject != null) {
                JsonElement urlObj = jsonObject.get("h5Url");
                h5Url = urlObj==null?null:urlObj.getAsString();
            }

            HLog.d(TAG, "### h5Url: " + h5Url);

            if (!TextUtils.isEmpty(h5Url)) {
                webView.loadUrl(h5Url);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the binder reference is cleared. The device and its bridge objects stay in
            // place.
            myServiceBinder = null;
            Log.d("ServiceConnection", "disconnected");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.resume();
        }
        if (webEvent != null) {
            webEvent.onWebForeground();
        }

        // Re-attaches the callback that onPause cleared, so device events reach the page again.
        if (bleDevice!=null) {
            bleDevice.setCallback(bleDeviceEvent);
        }

        HLog.d(TAG, "onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webEvent != null) {
            webEvent.onWebBackground();
        }

        if (bleDevice!=null) {
            // Detaches the callback so device events are not delivered to the page while it is in
            // the background.
            bleDevice.setCallback(null);
        }

        if (webView != null) {
            webView.pause();
        }

        HLog.d(TAG, "onPause");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding happens here because binding happens in onCreate. The device is destroyed
        // after unbinding, then the hybrid is unregistered, and the web view is destroyed last.
        unbindService(myConnection);//与活动销毁位置绑定使用
        if (bleDevice!=null){
            bleDevice.destroy();
        }

        if (hybrid != null) {
            hybrid.unRegister();
        }
        if (webView != null) {
            webView.destroy();
            // Nulling the field lets the null checks in the lifecycle and back handling skip the
            // destroyed view.
            webView = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        HLog.d(TAG, "onBackPressed");
        // Back handling has three stages: the bridge's back handler consumes the press if it
        // returns true; otherwise the web history goes back one page; otherwise the activity
        // handles it normally.
        if (mBack != null && mBack.onBackPressed()) {
            HLog.d(TAG, "mMBack.onBackPressed");
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the class named pkgName + ".HybridExtra" (for example "com.example.scale.HybridExtra")
     * and calls its public constructor that takes a Hybrid. Only the five listed reflective
     * exceptions are caught. Each is printed and leads to a null return, which the caller skips.
     * The result is an unchecked cast, so a class that does not implement IHybridExtra fails at
     * the caller's assignment.
     */
    private <T> T getHybridExtra(Hybrid hybrid){
        Object object = null;
        String extraClassName = pkgName + ".HybridExtra";
        if (!TextUtils.isEmpty(extraClassName)) {
            try {
                Class<?> class_ = Class.forName(extraClassName);
                Class<?>[] paramTypes = {Hybrid.class};
                Object[] params = {hybrid};
                Constructor<?> con = class_.getConstructor(paramTypes);
                object = con.newInstance(params);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return (T) object;
    }

}
