/*
 * Holds two static helpers. One picks which BLE stack the device offers. The other wraps a bound
 * user in a UserSyncState and sends it, or sends saved raw bytes in its place.
 */
package com.fenvatia.blesdk.bluetooh;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenvatia.blesdk.bluetooh.bean.UserSyncState;
import com.fenvatia.blesdk.external.BLESDK;
import com.fenvatia.blesdk.external.BleUserBase;

import java.util.Arrays;
import java.util.List;

public class BleUtils {

    private static String samsungBtPackage = "com.samsung.android.sdk.bt";
    private static String broadcomBtPackage = "com.broadcom.bt";

    /**
     * Returns what type of SDK this is.
     * 
     * @param context
     *            上下文
     * @return 支持的蓝牙SDK类型
     */

    public static BLESDK getBleSdkType(Context context) {
        // The platform BLE feature wins. The vendor libraries are checked only without it and only
        // on API 17 or later, Samsung before Broadcom.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BLESDK.ANDROID;
        } else {
            List<String> libs = Arrays.asList(context.getPackageManager().getSystemSharedLibraryNames());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (libs.contains(samsungBtPackage)) {
                    return BLESDK.SAMSUNG;
                } else if (libs.contains(broadcomBtPackage)) {
                    return BLESDK.BROADCOM;
                }
            }
        }
        return BLESDK.NOT_SUPPORTED;
    }
    /**
     * @param context
     *            上下文
     * @param bleBussinesscallback
     *            结果回调接口
     * @param data
     *            原始数据
     * @param isFirst
     *            标识
     * @param userInfo
     *            用户信息
     */
    public static void sendUserData(Context context, BleBussinessCallbak bleBussinesscallback, byte[] data, boolean isFirst,
            BleUserBase userInfo) {
        // Nothing is sent unless both a user and a context are given.
        if (null != userInfo && null != context) {
            // 用户信息
            UserSyncState state = new UserSyncState();
            state.setUser(userInfo);
            state.setWeight(0.0F);
            state.setSyncBle(isFirst);
            // Raw bytes go out as action 102 and are resent twice. Without them, the user is
            // encoded as action 2, and isFirst, stored as the syncBle flag, decides whether that
            // command is resent.
            if (null != data) {
                new BleCommandManager(context).send(102, data, bleBussinesscallback);
            } else {
                new BleCommandManager(context).send(2, state, bleBussinesscallback);
            }
        }
    }
}
