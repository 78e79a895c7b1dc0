/*
 * Looks up the version name and version code of an installed package through PackageManager,
 * returning a default instead of throwing.
 */
package com.meizu.flyme.indpay.process.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 应用包信息，提供一些便捷的接口
 * <p/>
 */
public class PackageHelper {

    /**
     * get app version
     *
     * @return app version
     */
    public static String getMyVersion(Context context) {
        // Delegates with the calling app's own package name, so a failed lookup yields an empty
        // string.
        String myVersion = getPackageVersion(context, context.getPackageName());
        return myVersion;
    }

    /**
     * get app version(pkName app)
     *
     * @return app version
     */
    public static String getPackageVersion(Context context, String pkName) {
        // Stays empty when the package is not installed or any other exception is thrown; the
        // trace is printed and swallowed.
        String myVersion = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkName, 0);
            myVersion = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myVersion;
    }

    public static int getAppVersionCode(Context context, String packageName) {
        // Zero is returned for a missing package or any failure, so callers cannot tell it apart
        // from a real version code of zero.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return versionCode;
    }
}
