/*
 * Static holder for app-wide flags and storage paths. Each path is a storage root, then the
 * package name when an app context exists, then a subfolder. With external storage mounted at
 * /storage/emulated/0 and package com.meizu.health, getDownLoadPath gives
 * /storage/emulated/0/com.meizu.health/download. The flags are plain static fields shared by the
 * whole process.
 */
package com.meizu.health.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class HAppCtx
{
    private static boolean isDebugMode = false;

    public static void setAppEnvironment(boolean bProduct) {
    }

    public static boolean getAppEnvironment(){

        return true;
    }

    public static boolean debugMode()
    {
        return isDebugMode;
    }

    public static void setDebugMode(boolean debugmode)
    {
        isDebugMode = debugmode;
    }

    private static final String mLogFilePath = "";
    /**
     * Only a getter is shown, so this stays true.
     */
    private static boolean isSupportDebug = true;
    private static boolean isDispatchMoveEvent = true;

    private static String getAppRootPath() {
        String packageName = "";
        // With no app context, the package segment is left out and paths sit directly under the
        // storage root.
        if (HApplication.getAppContext() != null) {
            packageName = File.separator + HApplication.getAppContext().getPackageName();
        }
        return getSDCardPath() + packageName;
    }

    public static String getAppLogFilePath() {
        return mLogFilePath;
    }

    public static String getAppImgPath() {
        return getAppRootPath() + File.separator + "health";
    }


    /**
     * Builds exactly the same path as getAppImgPath, so both kinds of image share one folder.
     */
    public static String getAdsImgPath() {
        return getAppRootPath() + File.separator + "health";
    }

    public static String getDownLoadPath() {
        return getAppRootPath() + File.separator + "download";
    }

    /**
     * Uses external storage when mounted. Otherwise it falls back to the app's internal files
     * directory, or to the data directory when there is no app context.
     */
    private static String getSDCardPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        } else if (HApplication.getAppContext() != null) {
            sdDir = HApplication.getAppContext().getFilesDir();
        } else {
            sdDir = Environment.getDataDirectory();
        }
        // sdDir is set on every branch, so toString is called on a non-null File.
        return sdDir.toString();
    }

    /**
     * Both synchronized methods lock on the class, so a reader sees the latest value set by
     * another thread.
     */
    public static synchronized void setDispatchStatus(boolean status){
        isDispatchMoveEvent = status;
    }

    public static synchronized boolean getDispatchStatus(){
        return isDispatchMoveEvent;
    }

    public static boolean isSupportDebug() {
        return isSupportDebug;
    }

    /**
     * Returns null when the lookup throws; the exception is only printed.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }
}
