/*
 * Bridge handler keyed "ble_data" that reads stored health records for the current user and
 * reports them through a BleDataEvent instead of returning them. The uid comes from HealthDataPerf
 * and the rows come from the HealthDataDbHelper singleton. setEvent must be called before either
 * query method, because the event field is used without a null check.
 */
package com.meizu.health.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

public class BleDataHandler extends BaseUrlHandler {

    private static String TAG = BleDataHandler.class.getSimpleName();
    private BleDataEvent mBleDataEvent;

    public BleDataHandler(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    public void setEvent(BleDataEvent event) {
         mBleDataEvent = event;
    }

    @Override
    public String getHandlerKey() {
        return "ble_data";
    }

    /**
     * The record array is wrapped under "queryResult", while queryLast uses "queryLastResult", so
     * the two replies sent on the shared event differ by key.
     */
    @HandlerMethod
    public void query(@Parameter("clientId") int clientId,
            @Parameter("deviceId") int deviceId,
            @Parameter("bizCode") String bizCode) {
        Log.d(TAG, "query " + clientId + "," + deviceId + "," +bizCode);

        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mActivity);
        JsonArray queryResult = helper.queryRecords(HealthDataPerf.getUid(mActivity), clientId, deviceId, bizCode);

        JsonObject result = new JsonObject();
        result.add("queryResult", queryResult);
        Log.d(TAG, "return: " + result.toString());
        mBleDataEvent.onQuery(result);
    }

    /**
     * Passes null as the third lookup argument, where query passes clientId. It echoes deviceId
     * and bizCode in the reply so a result can be matched to its request.
     */
    @HandlerMethod
    public void queryLast(@Parameter("deviceId") int deviceId,
            @Parameter("bizCode") String bizCode) {
        Log.d(TAG, "queryLast " + deviceId + "," +bizCode);

        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mActivity);
        JsonObject queryLastResult = helper.queryLastRecord(HealthDataPerf.getUid(mActivity),
                deviceId, null , bizCode);

        JsonObject result = new JsonObject();
        result.add("queryLastResult", queryLastResult);

        result.addProperty("deviceId", deviceId);
        result.addProperty("bizCode", bizCode);
        Log.d(TAG, "return: " + result.toString());
        mBleDataEvent.onQuery(result);
    }
}
