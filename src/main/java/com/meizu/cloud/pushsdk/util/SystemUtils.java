/*
 * Package-manager and system-settings helpers that decide which installed package hosts the push
 * service. A service counts as a candidate only when it is MzPushService by class name, exported
 * and not disabled. com.meizu.cloud is preferred when its MzPushService runs in an mzservice_v1
 * process. Otherwise the host name comes from Settings.System, where it is stored encrypted and
 * Base64-encoded. encrypt and decrypt are the pair used for that setting and for the tokens
 * exchanged between packages.
 */
package com.meizu.cloud.pushsdk.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.meizu.platform.util.Logger;
import com.meizu.push.crypto.CryptoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SystemUtils {
    private static final String TAG = "SystemUtils";

    /**
     * An unknown package, or one declaring no services, gives false.
     */
    public static boolean isNotificationServiceExist(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ServiceInfo[] services = null;
        try {
            services = pm.getPackageInfo(packageName,
                    PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.i(TAG,"isNotificationServiceExist "+e.getMessage());
        }

        boolean find = false;
        if (services != null)
            for (int i = 0; i < services.length; i++) {
                if ("com.meizu.cloud.pushsdk.NotificationService".equals(services[i].name)) {
                    Logger.i(TAG, "current package " + packageName + " name " + services[i].name);
                    find = true;
                }
            }
        return find;
    }

    /**
     * 按包名排序可用的pushService包，com.meizu.cloud 排在最前
     * @param context
     * @return
     */
    public static List<String> configPriorityByPackageName(Context context) {
        // Candidates must resolve the PUSH_SERVICE action and pass the MzPushService, exported and
        // enabled checks.
        LinkedList<String> priorityPackageName = new LinkedList<String>();
        Intent intent = new Intent("com.meizu.cloud.pushservice.action.PUSH_SERVICE");
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : infos) {
            if ("com.meizu.cloud.pushsdk.pushservice.MzPushService".equals(info.serviceInfo.name) && info.serviceInfo.exported
                    && isComponentEnable(context, info.serviceInfo.packageName, "com.meizu.cloud.pushsdk.pushservice.MzPushService")) {
                String packageName = info.serviceInfo.packageName;
                if (!TextUtils.isEmpty(packageName)) {
                    priorityPackageName.add(packageName);
                }
            }
        }

        // Natural String order, so ranking is lexicographic. Example: [z.app, com.meizu.cloud,
        // a.app] sorts to [a.app, com.meizu.cloud, z.app], and the move below gives
        // [com.meizu.cloud, a.app, z.app].
        if (priorityPackageName.size() > 1) {
            Collections.sort(priorityPackageName);
        }

        //com.meizu.cloud 优先
        if (priorityPackageName.contains("com.meizu.cloud")) {
            priorityPackageName.remove("com.meizu.cloud");
            priorityPackageName.addFirst("com.meizu.cloud");
        }

        Logger.i(TAG, "current priority list packageName " + priorityPackageName.toString());

        // The list is empty when nothing matches.
        return priorityPackageName;
    }

    /**
     * Never returns null. Anything other than an exported com.meizu.cloud service in an
     * mzservice_v1 process yields the caller's own package.
     */
    public static String getCurrentPushServicePackageName(Context context) {
        String pushServiceProcessName = getPushServiceProcessName(context, "com.meizu.cloud");
        String packageName = null;
        if (!TextUtils.isEmpty(pushServiceProcessName)) {
            if (pushServiceProcessName.contains("mzservice_v1") &&
                    isPushServiceExported(context, "com.meizu.cloud")) {
                Logger.i(TAG, "flyme rom start push service from package name com.meizu.cloud");
                packageName = "com.meizu.cloud";
            } else {
                packageName = context.getPackageName();
            }
        } else {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    /**
     * Prefers com.meizu.cloud under the same conditions. Otherwise it uses the stored setting,
     * returning null when the setting is unset, undecodable, or names a package without an
     * exported, enabled MzPushService.
     */
    public static String getCurrentSettingPackageName(Context context) {
        String pushServiceProcessName = getPushServiceProcessName(context, "com.meizu.cloud");
        String packageName = null;
        if (!TextUtils.isEmpty(pushServiceProcessName) && pushServiceProcessName.contains("mzservice_v1")
                && isPushServiceExported(context, "com.meizu.cloud")) {
            Logger.i(TAG, "flyme rom start push service from package name com.meizu.cloud");
            packageName = "com.meizu.cloud";
        } else {
            packageName = getCurrentPackageName(context);
            if (TextUtils.isEmpty(packageName) || !isPushServiceExported(context,packageName)) {
                packageName = null;
            }
        }
        return packageName;
    }

    /**
     * encrypt turns a null or empty name into null before writing. Any failure, such as lacking
     * settings-write permission, is logged and ignored.
     */
    public static void setCurrentPackageName(Context context, String packageName) {
        String setString =  encrypt(packageName);
        try {
            Settings.System.putString(context.getContentResolver(), "com.meizu.push.cur_pkg", setString);
        } catch (Exception e) {
            Logger.e(TAG, "Setting setCurrentPackageName exception " + e.getMessage());
        }
    }

    public static String getCurrentPackageName(Context context) {
        return decrypt(Settings.System.getString(context.getContentResolver(), "com.meizu.push.cur_pkg"));
    }

    public static String encrypt(String decryptStr) {
        String encodeStr = null;
        if (!TextUtils.isEmpty(decryptStr)) {
            // Uses the platform default charset, and NO_WRAP keeps line breaks out of the stored
            // text.
            byte[] cryptoBytes = CryptoManager.encrypt(CryptoManager.CryptoType.CRYPTO_NO_KEY, decryptStr.getBytes());
            encodeStr = Base64.encodeToString(cryptoBytes, Base64.NO_WRAP);
        }
        return encodeStr;
    }

    /**
     * Inverse of encrypt. Returns null for null or empty input, bad Base64, a thrown crypto error,
     * or a null decrypt result.
     */
    public static String decrypt(String encodeStr) {
        String decryptStr = null;
        if (!TextUtils.isEmpty(encodeStr)) {
            try {
                byte[] decodeBytes = Base64.decode(encodeStr, Base64.NO_WRAP);
                byte[] decryptBytes = CryptoManager.decrypt(CryptoManager.CryptoType.CRYPTO_NO_KEY, decodeBytes);
                if (decryptBytes != null) {
                    decryptStr = new String(decryptBytes);
                }
            } catch (Exception e) {
                Logger.i(TAG, "decryptStr " + encodeStr + "decode fail");
            }
        }
        return decryptStr;
    }

    public static List<String> getCurrentRunningPushService(Context context) {
        List<String> runningPackageNameList = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager
                .getRunningServices(100);
        Logger.i(TAG, "runservice size " + runningServices.size());
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            if (runningServiceInfo.process.contains("mzservice_v1")) {
                // The package is the text before the first ':'. For example, "p.a:mzservice_v1"
                // gives "p.a".
                String[] processNameList = runningServiceInfo.process.split(":");
                String packageName = processNameList[0];
                Logger.i(TAG, "find running push service package name " + packageName);
                runningPackageNameList.add(packageName);
            }
        }

        return runningPackageNameList;
    }

    public static boolean isPushServiceExported(Context context, String packageName) {
        boolean exported = false;
        Intent intent = new Intent("com.meizu.cloud.pushservice.action.PUSH_SERVICE");
        intent.setPackage(packageName);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, 0);
        if (infos != null) {
            for (ResolveInfo info : infos) {
                // The flag only turns true and never back, so one matching service among the
                // results is enough.
                exported = "com.meizu.cloud.pushsdk.pushservice.MzPushService".equals(info.serviceInfo.name) && info.serviceInfo.exported
                        && isComponentEnable(context, info.serviceInfo.packageName, "com.meizu.cloud.pushsdk.pushservice.MzPushService") ? true : exported;
            }
        }
        return exported;
    }

    private static boolean isComponentEnable(Context context, String packageName, String componentName) {
        boolean isEnable = false;
        if (packageName != null && componentName != null) {
            ComponentName cn = new ComponentName(packageName, componentName);
            int state = context.getPackageManager().getComponentEnabledSetting(cn);
            // The default state counts as enabled, since it defers to the manifest; only
            // explicitly disabled states are rejected.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                isEnable = true;
            }
        }
        return isEnable;
    }

    /**
     * Returns the process name declared for the package's MzPushService, or null if the package or
     * service is absent; a later match overwrites an earlier one.
     */
    public static String getPushServiceProcessName(Context context, String packageName) {
        String processName = null;
        try {
            ServiceInfo[] services = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (int i = 0; i < services.length; i++) {
                    if ("com.meizu.cloud.pushsdk.pushservice.MzPushService".equals(services[i].name)) {
                        Logger.i(TAG, "current package " + packageName + " processName " + services[i].processName);
                        processName = services[i].processName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.i(TAG, "getPushServiceProcessName error "+e.getMessage());
        }

        return processName;
    }
}
