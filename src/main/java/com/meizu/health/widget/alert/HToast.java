/*
 * Shows toasts through one reused Toast on the main thread, and hides it with a delayed runnable
 * to allow a caller-chosen duration. Each call removes any pending hide, schedules a new hide
 * after the given milliseconds (2000 when the value is 0 or negative), then posts the show.
 * Reusing the same Toast replaces its text instead of queueing a new toast behind the old one.
 */
package com.meizu.health.widget.alert;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

public class HToast {
    /**
     * Created once from the first non-null context and reused afterwards, keeping that context.
     */
    private static Toast mToast;
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mToast != null) {
                mToast.cancel();
            }
        }
    };
    private static void showToast(final Context mContext, final String strMsg, final int duration) {
        mHandler.removeCallbacks(hideRunnable);
        // An empty or null message only removes the pending hide, leaving an earlier toast to end
        // on the system's own timeout.
        if (!TextUtils.isEmpty(strMsg)) {
            // The toast is made with LENGTH_SHORT, so this runnable can end it earlier than the
            // system would but cannot keep it up longer.
            mHandler.postDelayed(hideRunnable, (duration > 0) ? duration : 2000);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mToast != null) {
                        mToast.setText(strMsg);
                    } else {
                        if (mContext != null) {
                            // A null context on the first call leaves no toast, so nothing is
                            // shown.
                            mToast = Toast.makeText(mContext, strMsg,  Toast.LENGTH_SHORT);
                        }
                    }

                    if (mToast != null) {
                        mToast.show();
                    }

                }
            });

        }
    }

    public static void show(Context mContext, String strMsg) {
        showToast(mContext, strMsg, 0);
    }

    public static void show(Context mContext, int strMsgId) {
        if (mContext != null) {
            String msg = mContext.getString(strMsgId);
            showToast(mContext, msg, 0);

        }
    }

    public static void show(Context mContext, String strMsg, int duration) {
        showToast(mContext, strMsg, duration);
    }

    public static void show(Context mContext, int strMsgId, int duration) {
        if (mContext != null) {
            String msg = mContext.getString(strMsgId);
            showToast(mContext, msg, duration);
        }
    }

    /**
     * Hides the current toast on the main thread as soon as the handler runs.
     */
    private static void cancel() {
        mHandler.postDelayed(hideRunnable, 0);
    }

    /**
     * Returns true when the top task's top activity belongs to another package, and false for an
     * empty task list.
     */
    public static boolean isAppToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }
}
