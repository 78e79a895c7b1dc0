/*
 * Answers the band page's queries for today's data. Each query method reads the current uid and
 * the band address saved as currentBindBand for that uid, then asks BandDbHelper for today's
 * values. The result is wrapped in a JSON object under its own key and pushed through the
 * BandDataEvent rather than returned. setEvent must run before any query.
 */
package com.meizu.health.app.mband;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;

/**
 * Answers the band page's queries of today's data (steps per hour, sleep, heart rate) for the current uid and
 * the band bound to it (user setting currentBindBand). Every answer goes out through BandDataEvent.
 */
public class BandDataHandler extends BaseUrlHandler {

    private static String TAG = BandDataHandler.class.getSimpleName();
    /**
     * Target of every reply; a query before setEvent has been called fails on this null field.
     */
    private BandDataEvent mBandDataEvent;

    public BandDataHandler(Activity activity, WebView webView, String baseUrl) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
    }

    public void setEvent(BandDataEvent event) {
        mBandDataEvent = event;
    }

    @Override
    public String getHandlerKey() {
        return "band_data";
    }

    /**
     * BleDeviceAdapter writes this setting on a successful bind and writes an empty string on
     * unbind, so after unbinding the queries match no band's rows.
     */
    private String bandAddress(int uid) {
        return HealthDataDbHelper.getInstance(mActivity).getUserSetting(uid, "currentBindBand");
    }

    /** {"todayStepsPerHour":"n0|n1|...|n23"} */
    @HandlerMethod
    public void queryTodayStepsPerHour() {
        // The uid is read on every call, so a user switch takes effect on the next query without
        // rebuilding the handler.
        int uid = HealthDataPerf.getUid(mActivity);
        JsonObject result = new JsonObject();
        result.addProperty("todayStepsPerHour",
                BandDbHelper.getInstance(mActivity).queryTodayStepsPerHour(uid, bandAddress(uid)));
        Log.d(TAG, "return: " + result.toString());
        mBandDataEvent.onQuery(result);
    }

    /** {"todaySleep":[{"startTime","endTime","deepSleep","lightSleep"},...]} */
    @HandlerMethod
    public void queryTodaySleep() {
        int uid = HealthDataPerf.getUid(mActivity);
        JsonObject result = new JsonObject();
        result.add("todaySleep", BandDbHelper.getInstance(mActivity).queryTodaySleep(uid, bandAddress(uid)));
        Log.d(TAG, "return: " + result.toString());
        mBandDataEvent.onQuery(result);
    }

    /** {"todayHBR":{"testTime","rate"}}, null when nothing was measured today. */
    @HandlerMethod
    public void queryTodayHBR() {
        int uid = HealthDataPerf.getUid(mActivity);
        JsonObject result = new JsonObject();
        result.add("todayHBR", BandDbHelper.getInstance(mActivity).queryTodayHBR(uid, bandAddress(uid)));
        Log.d(TAG, "return: " + result.toString());
        mBandDataEvent.onQuery(result);
    }
}
