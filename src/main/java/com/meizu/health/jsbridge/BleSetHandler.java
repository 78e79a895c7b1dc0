/*
 * Bridge handler keyed "ble_set" that looks up one stored user setting for the current uid and
 * reports it through a BleSetEvent rather than returning it. setEvent must be called first, since
 * the event is used without a check.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

public class BleSetHandler extends BaseUrlHandler {

    private static String TAG = BleSetHandler.class.getSimpleName();
    private BleSetEvent mBleSetEvent;

    public BleSetHandler(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    public void setEvent(BleSetEvent event) {
         mBleSetEvent = event;
    }

    @Override
    public String getHandlerKey() {
        return "ble_set";
    }

    /**
     * deviceId plays no part in the lookup, which uses only uid and key. It is echoed back as
     * device_id along with set_key so the reply identifies its request.
     */
    @HandlerMethod
    public void query(@Parameter("deviceId") int deviceId,
            @Parameter("key") String key) {
        Log.d(TAG, "query " + key);

        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mActivity);
        String value = helper.getUserSetting(HealthDataPerf.getUid(mActivity), key);

        JsonObject result = new JsonObject();
        result.addProperty("device_id", deviceId);
        result.addProperty("set_key", key);
        result.addProperty("value", value);

        mBleSetEvent.onQuery(result);
    }

}
