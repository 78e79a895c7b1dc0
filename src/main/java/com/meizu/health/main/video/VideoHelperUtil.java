/*
 * Gathers facts about an installed video app package (a support bitmask from its manifest metadata
 * and its version code) plus the device model, caching each in a lazily created singleton.
 * canSupportVideo combines that bitmask with the url's cpSource query parameter and checks that
 * some activity can view the url. startVideo uses the version code to pick the launch action and
 * extras for the app's detail screen. playMeizuVideo runs the support check and then opens the url
 * with a plain view intent. Failures inside try blocks are caught and logged or ignored, leaving
 * cached values at their unset defaults.
 */
package com.meizu.health.main.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URLEncoder;

public class VideoHelperUtil {
    private String TAG = "VideoHelperUtil";

    private static VideoHelperUtil sInstance = null;
    /**
     * 0 means not yet known; a failed lookup leaves 0, so the lookup is retried on the next call.
     */
    private int mSupportSDK = 0;
    private String mDeviceType = null;
    private int mVideoVersionCode = 0;

    /**
     * Holds the class lock while creating the instance; getInstance checks for null before taking
     * it.
     */
    private static synchronized void createInstance() {
        if (sInstance == null) {
            sInstance = new VideoHelperUtil();
        }
    }

    public static VideoHelperUtil getInstance() {
        if (sInstance == null) {
            createInstance();
        }
        return sInstance;
    }

    public int getSupportSDK(Context context) {
        if (mSupportSDK == 0) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.meizu.media.video", PackageManager.GET_META_DATA);
                // Reads an int bitmask from the package's manifest metadata; if the package is
                // missing or has no metadata, the exception is swallowed and 0 stays.
                mSupportSDK = appInfo.metaData.getInt("com.meizu.media.video.support_sdk_cp");
            } catch (Exception e) {
            }
            Log.d(TAG, "getSupportSDK mSupportSDK=" + mSupportSDK);
        }
        return mSupportSDK;
    }

    /**
     * Calls the hidden SystemProperties.get by reflection with "unknown" as its default; any
     * reflective failure returns null.
     */
    private String getSystemProperties(String name, String def) {
        String value = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class[]{String.class, String.class});
            value = (String) get.invoke(null, new Object[]{name, "unknown"});
        } catch (Exception e) {
        }
        return value;
    }

    public String getProduct() {
        if (mDeviceType == null) {
            try {
                mDeviceType = getSystemProperties("ro.product.model", "unknown");
                // URL-encodes the model, so a space becomes "+" ("M 5" gives "M+5"). A null from
                // the lookup makes encode throw, and the value stays null and is fetched again on
                // the next call.
                mDeviceType = URLEncoder.encode(mDeviceType, "UTF-8");
            } catch (Exception e) {
            }
            Log.d(TAG, "getProduct mDeviceType=" + mDeviceType);

        }
        return mDeviceType;
    }

    public int getVideoVersionCode(Context context) {
        if (mVideoVersionCode == 0) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo("com.meizu.media.video", 0);
                mVideoVersionCode = pi.versionCode;
            } catch (Exception e) {
            }
            Log.d(TAG, "getVideoVersionCode mVideoVersionCode=" + mVideoVersionCode);
        }
        return mVideoVersionCode;
    }

    public void startVideo(Context context, String type, String id, String cpSource, String source, String title, String isFloatWindow) {
        // Uses the no-position defaults: "0" for isNeedSetPosition and 0,0 for the coordinates.
        startVideo(context, type, id, cpSource, source, title, isFloatWindow, "0", 0, 0);
    }

    public void startVideo(Context context, String type, String id, String cpSource, String source, String title,
                                  String isFloatWindow, String isNeedSetPosition, int positionX, int positionY) {
        try {
            int videoVersion = getVideoVersionCode(context);
            // The order of checks matters: below version 542 floating is always off, even for type
            // "8". Version 530 with type "8" gives "0", while version 600 with type "8" and any
            // value other than "1" or "2" gives "1".
            if (videoVersion < 542) {
                isFloatWindow = "0";
            } else if ("8".equals(type) && !"1".equals(isFloatWindow) && !"2".equals(isFloatWindow)) {
                isFloatWindow = "1";
            }

            Intent intent = new Intent();
            if ("1".equals(isFloatWindow) || "2".equals(isFloatWindow)) {
                intent.setAction("com.meizu.media.video.action.DETAIL.FLOAT");
            } else {
                intent.setAction("com.meizu.media.video.action.DETAIL");
            }
            // Below version 520 the source extra is replaced, so an app that is not installed
            // (version 0) gets both "0" and "browser".
            if(videoVersion < 520){
                source = "browser";
            }

            // isFloatWindow is not sent as an extra; it only picks the action and sets full screen
            // for "2".
            String isFullScreen = "0";
            if("2".equals(isFloatWindow)){
                isFullScreen = "1";
            }

            intent.putExtra("type", type);
            intent.putExtra("id", id);
            intent.putExtra("cpSource", cpSource);
            intent.putExtra("source", source);
            intent.putExtra("title", title);
            intent.putExtra("isNeedSetPosition", isNeedSetPosition);
            intent.putExtra("positionX", positionX);
            intent.putExtra("positionY", positionY);
            intent.putExtra("isFullScreen", isFullScreen);

            // NEW_TASK is required when the context is not an Activity, such as an application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            if(e != null) {
                Log.d(TAG, "startVideo e.toString()=" + e.toString());
            }
        }
    }


    public boolean canSupportVideo(String schemalUrl, Context context){
        boolean canSupportVideo = false;

        try {
            Uri uri = Uri.parse(schemalUrl);
            if(uri != null) {
                // A missing or non-numeric cpSource makes Integer.valueOf throw, which the catch
                // turns into false.
                int cpSource = Integer.valueOf(uri.getQueryParameter("cpSource"));

                int supportSDK = getSupportSDK(context);

                boolean checkSchemaOK = checkSchemaOK(context, schemalUrl);

                // Every bit of cpSource must be present in supportSDK: with supportSDK 7 (binary
                // 111), cpSource 4 passes and cpSource 8 fails; cpSource 0 passes the bit test
                // whatever the mask is.
                if (((supportSDK & cpSource) == cpSource) && checkSchemaOK) {
                    canSupportVideo = true;
                }

                Log.d(TAG, "canSupportVideo cpSource=" + cpSource + " supportSDK=" + supportSDK + " checkSchemaOK=" + checkSchemaOK);
            }
        } catch (Exception e) {
            if (e != null) {
                Log.d(TAG, "canStartVideo e.toString()=" + e.toString());
            }
        }

        Log.d(TAG, "canSupportVideo canSupportVideo=" + canSupportVideo + " schemalUrl=" + schemalUrl);

        return canSupportVideo;
    }

    public boolean checkSchemaOK(Context context, String uri){
        boolean checkSchemaOK = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));

        // resolveActivity returns null when no installed activity handles ACTION_VIEW for this
        // uri.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            checkSchemaOK = true;
        }
        return checkSchemaOK;
    }


    public static void playMeizuVideo(Context context,String videoUrl){
        // A null context or empty url does nothing.
        if(context != null && !TextUtils.isEmpty(videoUrl)){
            // the support check runs, but the same url is opened either way
            if(VideoHelperUtil.getInstance().canSupportVideo(videoUrl, context.getApplicationContext())){
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(videoUrl);
            intent.setData(content_url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A url no activity can open is caught and logged.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.d("VideoHelperUtil", "playMeizuVideo e.toString()=" + e.toString());
            }
        }
    }
}
