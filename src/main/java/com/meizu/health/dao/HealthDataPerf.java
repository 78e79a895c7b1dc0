/*
 * Keeps a few app-wide values in the private SharedPreferences file named by BASE_PERF, and hands
 * the user id and token lookups to UCenterMgr. Every getter and setter opens that file again
 * through the application context, so callers can pass any Context. Setters persist with commit(),
 * which writes synchronously on the calling thread. Getters fall back to false or an empty string
 * when a key has never been stored.
 */
package com.meizu.health.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.meizu.health.ucenter.UCenterMgr;

public class HealthDataPerf {
    private static final String BASE_PERF = "com_meizu_health";
    /**
     * The context argument is not read; both the id and the token come from the UCenterMgr
     * singleton.
     */
    public static int getUid(Context context){
        return UCenterMgr.get().getUserId();
    }
    public static String getIotToken(Context context){
        return UCenterMgr.get().getToken();
    }
    public static boolean getFetchedSupportDevicesFlag(Context context) {
        SharedPreferences settings = context
                .getApplicationContext()
                .getSharedPreferences(BASE_PERF, Context.MODE_PRIVATE);
        return settings.getBoolean("fetchedSupportDevices", false);
    }

    public static void setFetchedSupportDevicesFlag(Context context,boolean fetched) {
        SharedPreferences settings = context
                .getApplicationContext()
                .getSharedPreferences(BASE_PERF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("fetchedSupportDevices", fetched);
        // commit() blocks until the write finishes; its boolean result is dropped, so a failed
        // write goes unnoticed.
        editor.commit();
    }

    public static String getPhoneStep(Context context) {
        SharedPreferences settings = context
                .getApplicationContext()
                .getSharedPreferences(BASE_PERF, Context.MODE_PRIVATE);
        return settings.getString("phoneStep", "");
    }

    public static void setPhoneStep(Context context, String phoneStep) {
        SharedPreferences settings = context
                .getApplicationContext()
                .getSharedPreferences(BASE_PERF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("phoneStep", phoneStep);
        editor.commit();
    }

    public static String getStepDevices(Context context) {
        SharedPreferences settings = context
                .getApplicationContext()
                .getSharedPreferences(BASE_PERF, Context.MODE_PRIVATE);
        // Returns "" until setStepDevices has stored a value.
        return settings.getString("stepDevices", "");
    }

    public static void setStepDevices(Context context, String stepDevices) {
        SharedPreferences settings = context
                .getApplicationContext()
                .getSharedPreferences(BASE_PERF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("stepDevices", stepDevices);
        editor.commit();
    }
}
