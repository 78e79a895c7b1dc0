/*
 * Holds an app launch id, set to the wall-clock milliseconds when initAppLaunchId runs; it reads 0
 * until then.
 */
package com.meizu.health.utils;

import com.meizu.health.log.HLog;

public class HLauncheId {


    private static long appLaunchId;
    public static long getAppLaunchId() {
        return appLaunchId;
    }

    public static void initAppLaunchId(){
        appLaunchId = System.currentTimeMillis();
        HLog.d("appLaunchId:"+appLaunchId);
    }
}
