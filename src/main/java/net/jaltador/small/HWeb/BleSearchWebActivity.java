/*
 * Hosts a full-screen, portrait web page that talks to a Bluetooth LE device through JavaScript
 * bridge handlers. onCreate builds the web view, registers URL, launch and tool handler/event
 * pairs with a Hybrid instance, and then binds ProxyService. When the service connects, the
 * device's package name is looked up in the database by the deviceId extra. The matching
 * IBleDevice is wired to a device handler and event added to Hybrid's pool, and only then is the
 * h5Url extra loaded. The lifecycle callbacks pass foreground, background and teardown on to the
 * web view, URL event, device, service binding and Hybrid.
 */
package net.jaltador.small.HWeb;

import android.content.ComponentName;
import android.content.Context;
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

import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.IBleDevice;
import com.meizu.health.jsbridge.BleDeviceEvent;
import com.meizu.health.jsbridge.BleDeviceHandler;
import com.meizu.health.jsbridge.BleLaunchEvent;
import com.meizu.health.jsbridge.BleLaunchHandler;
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

public class BleSearchWebActivity extends BaseAppCompatActivity {
	
	protected Hybrid  hybrid ;
	protected Hybrid.Builder builder;
	/**
	 * Read once when the activity is constructed and shared by every handler and event created in
	 * initHybrid.
	 */
	protected String baseUrl = H5OfflineUtil.getBaseUrl() ;
	protected String pkgName;
    protected BleLaunchHandler bleLaunchHandler ;
    protected BleLaunchEvent bleLaunchEvent ;
	protected IBleDevice bleDevice ;
	protected HWebView webView;
	/**
	 * Taken from the deviceId extra, defaulting to -100 when absent, and used as the database key
	 * for the hardware record.
	 */
	protected int deviceId;

	private static final String TAG = BleSearchWebActivity.class.getSimpleName();
	private WebUrlHandler webUrlHandler ;
	private WebUrlEvent   webEvent ;
	private WebToolEvent  webToolEvent ;
	private WebToolHandler  webToolHandler ;
	private BleDeviceHandler bleDeviceHandler;
	private BleDeviceEvent bleDeviceEvent ;
	private ProxyService myServiceBinder;
	/**
	 * Page loaded once the service connects; nothing is loaded when it is null or empty.
	 */
	private String h5Url ;
	/**
	 * Back handler fetched from Hybrid after registration; onBackPressed asks it first.
	 */
	private MBack mBack ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and window feature are set before super.onCreate and setContentView, since the
		// platform only honours requestWindowFeature before content is set.
		setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ViewGroup contentFrameLayout = (ViewGroup) findViewById(android.R.id.content);
        // The first child of the content frame is set to fit system windows, so its content is
        // padded clear of the status bar; it is skipped when the frame has no child yet.
        View parentView = contentFrameLayout.getChildAt(0);
        if (parentView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            parentView.setFitsSystemWindows(true);
        }
        
        //设置状态栏颜色
        StatusBarUtils.setActionStatusBarColor(this,"#59c8d3",true);
        //隐藏导航栏
        SmartBarUtils.hide(getWindow().getDecorView());
		// Created with the application context rather than the activity, and added at index 0 so
		// it fills the wrapper.
		webView = new HWebView(getApplicationContext());

		RelativeLayout wrapperLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		wrapperLayout.addView(webView, 0, params);
		setContentView(wrapperLayout);
        wrapperLayout.setGravity(Gravity.CENTER);
		Intent intent = getIntent();
		if (intent != null) {
			deviceId = intent.getIntExtra("deviceId", -100);
			h5Url = intent.getStringExtra("h5Url");
		}
		// Hybrid is set up before binding, so its handler pool exists when onServiceConnected adds
		// the device handler and event.
		initHybrid();
		bindService();
	}


	/**
	 * Each handler is linked to its event before both are registered on the builder. The builder
	 * is passed to hybrid.register only at the end, so every registration happens before it.
	 */
	private void initHybrid(){
		hybrid  = new Hybrid() ;
		builder = new Hybrid.Builder();

		webUrlHandler = new WebUrlHandler(this, webView,baseUrl);
		webEvent = new WebUrlEvent(this, webView, baseUrl);
		webUrlHandler.setEvent(webEvent);
		builder.registerCustomHandler(webUrlHandler);
		builder.registerCustomEvent(webEvent);

		bleLaunchHandler = new BleLaunchHandler(this, webView, baseUrl) ;
		bleLaunchEvent = new BleLaunchEvent(this, webView, baseUrl) ;
	    bleLaunchHandler.setEvent(bleLaunchEvent);
	    builder.registerCustomHandler(bleLaunchHandler);
	    builder.registerCustomEvent(bleLaunchEvent);

		webToolEvent = new WebToolEvent(this, webView, baseUrl);
		webToolHandler = new WebToolHandler(this, webView, baseUrl);
		webToolHandler.setEvent(webToolEvent);
		builder.registerCustomHandler(webToolHandler);
		builder.registerCustomEvent(webToolEvent);

		builder.registerCustomHandler(new DeviceInfoUrlHandler());

		//page load watcher
		builder.pageLoadWatcher(new HPagerWatcher());

		H5OfflineUtil.setInterceptUrlClient(builder);

		//register hybrid
		hybrid.register(this, baseUrl, webView, builder);

		mBack = (MBack) hybrid.getHandler(Hybrid.M_BACK_EVENT_KEY);
	}


	private void bindService() {
		Intent intent = new Intent(this, ProxyService.class) ;
		bindService(intent,myConnection, Context.BIND_AUTO_CREATE);
	}


	/**
	 * Called after bindService in onCreate; the device wiring and the page load happen here rather
	 * than in onCreate.
	 */
	private ServiceConnection myConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			myServiceBinder = ((ProxyService.MyBinder)service).getService() ;
			Log.d("ServiceConnection","connected");
			String baseUrl = H5OfflineUtil.getBaseUrl();
			//require pkgName
			HealthDataDbHelper helper = HealthDataDbHelper.getInstance(BleSearchWebActivity.this);
			JsonObject hardWare  = helper.queryBleHardware(deviceId);
			// pkgName stays unset when no hardware record exists for deviceId.
			if (hardWare != null) {
				pkgName = hardWare.get("pkgName").getAsString();
			}

			bleDevice = myServiceBinder.getBleDevice(pkgName);
			bleDeviceHandler = new BleDeviceHandler(BleSearchWebActivity.this,webView,baseUrl);
			bleDeviceEvent = new BleDeviceEvent(BleSearchWebActivity.this,webView,baseUrl);
			// Only a device the service returned is initialised and given the event as its
			// callback; the handler receives bleDevice even when it is null.
			if (bleDevice != null) {
				bleDevice.init(true);
				bleDevice.setCallback(bleDeviceEvent);
			}

			bleDeviceHandler.setBleDevice(bleDevice);
			// The device handler and event go directly into the existing pool because Hybrid was
			// registered before the service connected.
			hybrid.getHandlerAndEventPool().put(bleDeviceHandler.getHandlerKey(), bleDeviceHandler);
			hybrid.getHandlerAndEventPool().put(bleDeviceEvent.getHandlerKey(),bleDeviceEvent);

			// The page is loaded last, so the device handler is already in the pool when the page
			// starts.
			if(!TextUtils.isEmpty(h5Url)){
				webView.loadUrl(h5Url);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the binder reference is cleared; the device and handlers set up on connect stay
			// in place.
			myServiceBinder = null;
			Log.d("ServiceConnection","disconnected");
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		if(webView!=null)
			webView.resume();
		if (webEvent != null) {
			webEvent.onWebForeground();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webEvent != null) {
			webEvent.onWebBackground();
		}
		if (webView != null) {
			webView.pause();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The device is disconnected and destroyed before the service is unbound, and then Hybrid
		// and the web view are torn down.
		if(bleDevice != null) {
			bleDevice.disconnect();
			bleDevice.destroy();
		}

		unbindService(myConnection);

		if (hybrid != null) {
			hybrid.unRegister();
		}

		if (webView != null) {
			webView.destroy();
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
		// Back goes first to Hybrid's back handler, then to the web history, and only after that
		// to the default behaviour, which finishes the activity.
		if (null != mBack && mBack.onBackPressed()) {
			HLog.d(TAG, "mMBack.onBackPressed");
		} else if (null != webView && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Instantiates <pkgName>.HybridExtra, e.g. com.example.app.HybridExtra, through a public
	 * constructor taking a Hybrid; any reflective failure is printed and null is returned.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getHybridExtra(Hybrid hybrid) {
		T t = null ; 
	    /*
	     * Create the HybridExtra class of the bundle package
	    */
	    String className = pkgName+".HybridExtra";
	    if (!TextUtils.isEmpty(className)) {
		    try {
			    Class<?> clazz = Class.forName(className);
			    Class<?>[] parameterTypes = new Class<?>[] {Hybrid.class};
			    Object[] params = new Object[] {hybrid};
			    Constructor<?> con = clazz.getConstructor(parameterTypes);
			    T instance = (T)con.newInstance(params);
			    t = instance ;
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

        return t ;
	}
}
