/*
 * Reports the Bluetooth adapter's on/off state to one static listener. checkBlutooth stores the
 * listener and re-registers the shared receiver on the application context for adapter
 * state-change broadcasts. It then reports the current state at once, and again one second later.
 * After that, onReceive forwards the state only on the first broadcast it handles or when the
 * adapter's enabled flag differs from the stored one. stopCheckBlutooth unregisters the receiver.
 * The listener, the last state and the broadcast count are static, so every caller shares them.
 */
package com.meizu.health.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.meizu.health.log.HLog;

public class HBlutoothReceiver extends BroadcastReceiver {

    /**
     * Created lazily by get(). registerReceiver and unregisterReceiver act on this instance, not
     * on the receiver they are called on.
     */
    public static HBlutoothReceiver mReceiver = null;
    private static boolean blutoothStatus = false;
    /**
     * Number of state-change broadcasts handled. While it is zero, the next broadcast is forwarded
     * even if the state has not changed.
     */
    private static long notifyTimes = 0;
    private static BlutoothOpenListener mListener;

    public static HBlutoothReceiver get() {
        if (mReceiver == null) {
            mReceiver = new HBlutoothReceiver();
        }
        return mReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            //首次收到广播或蓝牙状态变化时回调
            if (notifyTimes == 0 || blutoothStatus != hasOpenBlutooth()) {
                // The state is read live from the adapter, not from the intent, so broadcasts that
                // leave the enabled flag unchanged are dropped. For example, if the stored value
                // is false and the adapter is now on, true is forwarded.
                blutoothStatus = hasOpenBlutooth();
                HLog.d("blutoothStatus changed:" + hasOpenBlutooth());
                handleCallback(blutoothStatus);
            }
            notifyTimes++;
        }
    }


    public void registerReceiver(Context mContext) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);
        if (mContext != null && mReceiver != null) {
            try {
                mContext.getApplicationContext().registerReceiver(mReceiver, filter);
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }
    }

    public void unregisterReceiver(Context mContext) {
        try {
            if (mContext != null && mReceiver != null) {
                mContext.getApplicationContext().unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException e) {
            // Only the not-registered error is swallowed, so unregistering a receiver that is not
            // registered does nothing.
            if (!e.getMessage().contains("Receiver not registered")) {
                throw e;
            }
        }
    }


    public static void register(Context mContext) {
        // Unregistering first means repeated calls leave one registration instead of two.
        unregister(mContext);
        get().registerReceiver(mContext);
    }

    public static void unregister(Context mContext) {
        get().unregisterReceiver(mContext);
    }


    private static boolean hasOpenBlutooth() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter counts as off.
        return (mAdapter != null && mAdapter.isEnabled());
    }


    private static void handleCallback(boolean hasnet) {
        if (mListener != null) {
            mListener.onResult(hasnet);
        }
    }


    public static void checkBlutooth(Context context, BlutoothOpenListener listener) {
        // Replaces any earlier listener; only one is held at a time.
        mListener = listener;
        register(context);
        blutoothStatus = hasOpenBlutooth();
        if (mListener != null) {
            mListener.onResult(blutoothStatus);
        }

        //一秒后再回调一次当前记录的蓝牙状态
        final Handler handler = new Handler();
        // Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one. The delayed call sends whatever blutoothStatus holds at that
        // moment, which onReceive may have updated.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleCallback(blutoothStatus);
            }
        }, 1000);
    }


    public static void stopCheckBlutooth(Context context) {
        unregister(context);
    }


    public interface BlutoothOpenListener {
        void onResult(boolean statu);
    }
}
