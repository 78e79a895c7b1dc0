/*
 * Tells listeners when network connectivity appears or disappears. checkNetStatus reports the
 * current state and type to the given listener at once. A persistent listener is also kept in a
 * static list, and the first such call registers one connectivity receiver on the application
 * context. Each broadcast rereads the state through HNetUtil and calls every stored listener only
 * when hasNetwork differs from the last value seen.
 */
package com.meizu.health.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.meizu.health.log.HLog;
import com.meizu.health.net.HNetUtil;

import java.util.ArrayList;
import java.util.List;

public class HNetChangeReceiver extends BroadcastReceiver {

    /**
     * Listeners are only ever added here. Adding the same listener twice means it is called twice
     * per change.
     */
    private static List<NetChangeListener> mWebNetListeners = new ArrayList<>();
    /**
     * Starts false, so if the first broadcast finds no network, nothing is reported.
     */
    private static boolean lastNetstatus = false;
    private static boolean sRegistered = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            handleWebCallback(context);
        }
    }


    private static void handleWebCallback(Context context) {
        boolean hasnet = HNetUtil.hasNetwork(context);
        int nettype = HNetUtil.getNetWorkType(context);
        HLog.d("handleCallback:,lastNetstatus:" + lastNetstatus + ",hasnet:" + hasnet + ",nettype:" + nettype);
        //网络状态未变化时不回调
        if (lastNetstatus == hasnet) {
            // A type change alone, such as switching networks while staying connected, is not
            // reported.
            return;
        }
        lastNetstatus=hasnet;

        for (NetChangeListener webnetListener :
                mWebNetListeners) {
            if (webnetListener != null) {
                webnetListener.onResult(hasnet, nettype);
            }
        }

    }

    public static void checkNetStatus(Context context, boolean persistent, NetChangeListener listener) {
        if (persistent){
            mWebNetListeners.add(listener);
            // The first persistent listener registers the receiver for the app's lifetime.
            if (!sRegistered) {
                sRegistered = true;
                context.getApplicationContext().registerReceiver(new HNetChangeReceiver(),
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        // This immediate report does not update lastNetstatus, so the next broadcast may report
        // the same state again.
        boolean hasnet = HNetUtil.hasNetwork(context);
        int nettype = HNetUtil.getNetWorkType(context);
        if (listener != null) {
            listener.onResult(hasnet, nettype);
        }

    }

    public interface NetChangeListener {
        void onResult(boolean hasNet, int netType);
    }



}
