/*
 * Checks for a newer app version through MzUpdatePlatform and acts on the result. When an update
 * exists, the platform's update info is shown on the main thread; otherwise a toast may be shown.
 * get() hands out one shared instance, and since it holds no state, checkout can be called
 * repeatedly. startUpdate and stopUpdate pass an Activity on to MzUpdateComponentTracker.
 */
package com.meizu.health.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meizu.health.widget.alert.HToast;
import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdateComponentTracker;
import com.meizu.update.component.MzUpdatePlatform;

public class UpdateManager {

    private static String TAG = UpdateManager.class.getSimpleName();

    private static UpdateManager sUpdateManager = null;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still get a
     * single object.
     */
    public static synchronized UpdateManager get() {
        if (sUpdateManager == null)
            sUpdateManager = new UpdateManager();

        return sUpdateManager;
    }


    /**
     * isToast controls only the "up to date" and "check failed" toasts; a found update is
     * displayed either way. When an update exists, context is cast to Activity, so callers must
     * pass an Activity in that case.
     */
    public void checkout(final Context context, final boolean isToast) {

        MzUpdatePlatform.checkUpdate(context, new CheckListener() {

            @Override
            public void onCheckEnd(int status, final UpdateInfo updateInfo) {
                switch (status) {
                    // request succeeded
                    case 0:
                        if (updateInfo.mExistsUpdate) {
                            final Activity activity = (Activity)context;
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                public void run() {
                                    MzUpdatePlatform.displayUpdateInfo(activity, updateInfo);
                                }
                            });

                        } else {
                            if (isToast)
                                HToast.show(context, "当前已经是最新版本");
                        }
                        break;
                    // request failed
                    case 2:
                        if (isToast)
                            HToast.show(context, "检查版本失败");
                        break;
                    default:
                        break;
                }
            }
        }, 1);
    }

    /**
     * 注册Activity到更新组件
     * @param activity 当前Activity
     */
    public void startUpdate(Activity activity){
        MzUpdateComponentTracker.onStart(activity);
    }

    /**
     * 反注册Activity
     * @param activity 当前Activity
     */
    public void stopUpdate(Activity activity){
        MzUpdateComponentTracker.onStop(activity);
    }



}
