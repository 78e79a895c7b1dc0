/*
 * Logs broadcasts that report whether a key check passed or failed, and broadcasts that report
 * network errors. A single lazily created instance is attached to or detached from the given
 * context for three plain action strings. onReceive only writes log lines, adding the error code
 * when a check fails.
 */
package com.meizu.health.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.meizu.health.log.HLog;

public class HMapReceiver extends BroadcastReceiver {

    private static HMapReceiver mReceiver = null;

    /**
     * Private, so get() is the only way to obtain the instance.
     */
    private HMapReceiver() {
    }

    public static HMapReceiver get() {
        if (mReceiver == null) {
            mReceiver = new HMapReceiver();
        }
        return mReceiver;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String s_action = intent.getAction();
        HLog.d("action: " + s_action);
        if (s_action.equals("permission check error")) {
            // 0 when the extra is absent.
            int erroCode = intent.getIntExtra("error_code", 0);
            String str = "key 验证出错! 错误码 :" + erroCode
                    + " ; 请在 AndroidManifest.xml 文件中检查 key 设置";
            HLog.d("HMapReceiver:" + str);

        } else if (s_action.equals("permission check ok")) {
            String str = "key 验证成功! 功能可以正常使用";
            HLog.d("HMapReceiver:" + str);
        } else if (s_action.equals("network error")) {
            String str = "网络出错";
            HLog.d("HMapReceiver:" + str);
        }

    }

    public void registerReceiver(Context mContext) {
        try {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("permission check ok");
            iFilter.addAction("permission check error");
            iFilter.addAction("network error");
            // Registers on the passed context itself rather than on its application context, so
            // unregister must be given the same context.
            if (mContext != null && mReceiver != null)
                mContext.registerReceiver(mReceiver, iFilter);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }


    public void unregisterReceiver(Context mContext) {
        try {
            if (mContext != null && mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException e) {
            // Only the not-registered error is swallowed, which makes unregister do nothing when
            // nothing is registered. Any other IllegalArgumentException propagates.
            if (!e.getMessage().contains("Receiver not registered")) {
                throw e;
            }
        }
    }


    public static void register(Context mContext) {
        get().registerReceiver(mContext);
    }

    public static void unregister(Context mContext) {
        get().unregisterReceiver(mContext);
    }


}
