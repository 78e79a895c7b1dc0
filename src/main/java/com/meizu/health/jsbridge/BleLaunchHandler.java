/*
 * Bridge handler keyed "ble_launch" that opens, searches for, locates and downloads per-device
 * plugin bundles, and checks Bluetooth state. Device records come from
 * HealthDataDbHelper.queryBleHardware. deviceId 1 is handled by a fixed intent action and skips
 * bundle lookup, while other ids resolve a package name to a Small bundle. Results are reported
 * through the BleLaunchEvent passed to setEvent; every use of it is null-checked, so without it
 * the calls run but report nothing.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.log.HLog;
import com.meizu.health.plugin.PluginLoadManager;
import com.meizu.health.receiver.HBlutoothReceiver;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

import net.jaltador.small.HWeb.BleSearchWebActivity;
import net.jaltador.small.Small;

import org.json.JSONException;
import org.json.JSONObject;

public class BleLaunchHandler extends BaseUrlHandler {

    private static String TAG = BleLaunchHandler.class.getSimpleName();
    private BleLaunchEvent mBleLaunchEvent;
    /**
     * Reset by each loadBundle call and set in onComplete, so an onError that arrives after
     * completion in that run is dropped.
     */
    private boolean hasComplete = false;

    public BleLaunchHandler(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    public void setEvent(BleLaunchEvent event) {
         mBleLaunchEvent = event;
    }

    @Override
    public String getHandlerKey() {
        return "ble_launch";
    }

    @HandlerMethod
    public void open(@Parameter("deviceId") int deviceId, @Parameter("h5Url") String h5Url) {
        HLog.d(TAG, "### open ble device " + deviceId + ", " + h5Url);

        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mActivity);
        // The h5Url is stored for the device before launching, whichever branch follows.
        helper.updateBleHardware(deviceId, h5Url);

        // deviceId 1 starts an activity by intent action; any other id launches its bundle URI,
        // and nothing happens if makeUri returns null.
        if (deviceId == 1) {
            Intent intent = new Intent();
            intent.setAction("com.meizu.health.plugin.mband");
            mActivity.startActivity(intent);
        } else {
            Uri uri = makeUri(deviceId);
            if (uri != null) {
                Small.openUri(uri, mActivity);
            }
        }
    }

    /**
     * Builds the bundle URI with deviceId appended as a query parameter. Example: deviceId 5 and a
     * found URI u gives u?deviceId=5, or u&deviceId=5 if u already has a query. Returns null when
     * Small finds no bundle URI for the package.
     */
    private Uri makeUri(int deviceId) {
        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mActivity);
        // This expects the stored row to contain a non-null "pkgName". A missing row or key gives
        // no URI.
        JsonObject object = helper.queryBleHardware(deviceId);
        JsonElement element = object == null ? null : object.get("pkgName");
        if (element == null || element.isJsonNull()) {
            return null;
        }

        String pkgName = element.getAsString();
        Uri newUri = null;

        Uri uri = Small.findBundleUri(pkgName);
        if (uri != null) {
            newUri=uri.buildUpon().appendQueryParameter("deviceId", String.valueOf(deviceId)).build();
        }
        HLog.d(TAG, "### makeUri ,deviceId:" + deviceId + ",pkgName:" + pkgName + ",uri:" + uri
                + ",newUri:" + newUri);
        return newUri;
    }

    @HandlerMethod
    public void search(@Parameter("deviceId") int deviceId,
            @Parameter("h5Url") String h5Url) {
        HLog.d(TAG, "### search ble device " + deviceId + ", " + h5Url);

        Intent intent = new Intent();
        intent.setClass(mActivity, BleSearchWebActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("h5Url", h5Url);
        mActivity.startActivity(intent);
    }

    /**
     * Reports through onCompleteFindBundle whether a plugin is available; only the deviceId 1 path
     * also sends onComplete.
     */
    @HandlerMethod
    public void findBundle(@Parameter("deviceId") int deviceId) {
        if (deviceId == 1) {
            if (mBleLaunchEvent != null) {
                mBleLaunchEvent.onCompleteFindBundle(deviceId, true);
                mBleLaunchEvent.onComplete();
            }
        } else {
            boolean hasPlugin = false;
            String deviceCode = null;
            String pkgName = null;
            try {
                HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mActivity);
                JsonObject object = helper.queryBleHardware(deviceId);
                if (object != null) {
                    JsonElement element_code = object.get("deviceCode");
                    JsonElement element_name = object.get("pkgName");
                    // hasPlugin becomes true only if deviceCode and pkgName are both present,
                    // non-null and non-empty, and Small returns a bundle for pkgName.
                    if (element_code != null
                            && !element_code.isJsonNull()
                            && !TextUtils.isEmpty(element_code.getAsString())
                            && element_name != null
                            && !element_name.isJsonNull()
                            && !TextUtils.isEmpty(element_name.getAsString())) {
                        deviceCode = element_code.getAsString();
                        pkgName = element_name.getAsString();
                        if (!TextUtils.isEmpty(deviceCode) && Small.getBundle(pkgName) != null) {
                            hasPlugin = true;
                        }
                    }
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "findBundle,deviceId:" + deviceId + ",deviceCode:" + deviceCode + ",pkgName:" + pkgName + ",result:" + hasPlugin);

            if (mBleLaunchEvent != null) {
                mBleLaunchEvent.onCompleteFindBundle(deviceId, hasPlugin);
            }
        }
    }

    /**
     * Downloads the plugin for deviceId through PluginLoadManager using the base context.
     * Progress, completion and errors arrive on the listener and are sent on through the launch
     * event.
     */
    @HandlerMethod
    public void loadBundle(@Parameter("deviceId") int deviceId) {
        HLog.d(TAG, "loadBundle,deviceId:" + deviceId);

        hasComplete = false;

        PluginLoadManager.loadDevicePlugin(mActivity.getBaseContext(),
                deviceId, new PluginLoadManager.ILoadListener() {
            @Override
            public void onProgress(int percent) {
                HLog.d("onProgress, " + percent);
                if (mBleLaunchEvent != null) {
                    mBleLaunchEvent.onDownloading(percent);
                }
            }
            // After reporting completion, it registers the bundle with Small from a JSON object
            // with "uri" and "pkg" keys; a JSONException is swallowed.
            @Override
            public void onComplete(String uri, String pkgname) {
                HLog.d("onComplete, uri:" + uri + ",pkgname:" + pkgname);
                hasComplete = true;
                if (mBleLaunchEvent != null) {
                    mBleLaunchEvent.onComplete();
                }

                try {
                    JSONObject addJson = new  JSONObject();
                    addJson.put("uri", uri);
                    addJson.put("pkg", pkgname);
                    Small.addBundle(addJson);
                } catch (JSONException e) {
                }
            }
            @Override
            public void onError(String error) {
                HLog.d("onError, " + error);
                if (!hasComplete) {
                    if (mBleLaunchEvent != null) {
                        mBleLaunchEvent.onError(error);
                    }
                }
            }
        });
    }

    /**
     * The result arrives later in onResult and is forwarded as onResponseBlutooth; nothing is
     * started when mActivity is null.
     */
    @HandlerMethod
    public void checkBlutooth() {
        HLog.d(TAG, "checkBlutooth");
        if (mActivity != null) {
            HBlutoothReceiver.checkBlutooth(mActivity, new HBlutoothReceiver.BlutoothOpenListener() {
                @Override
                public void onResult(boolean open) {
                    if (mBleLaunchEvent != null) {
                        mBleLaunchEvent.onResponseBlutooth(open);
                    }
                }
            });
        }
    }

    /**
     * Counterpart of checkBlutooth for the same activity.
     */
    @HandlerMethod
    public void stopCheckBlutooth() {
        HLog.d(TAG, "stopCheckBlutooth");
        HBlutoothReceiver.stopCheckBlutooth(mActivity);
    }

    /**
     * Asks the system Bluetooth adapter to turn on. No result is reported here, so the new state
     * is only reported through checkBlutooth.
     */
    @HandlerMethod
    public void enableBle() {
        HLog.d(TAG, "enableBle");
        BluetoothManager mBluetoothManager = (BluetoothManager) mActivity.getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothManager.getAdapter().enable();
    }
}
