/*
 * Stand-in for the ryfit bluetooth library's receiver (com.raldenex.ryfibluetoothlibrary), outside code that
 * can't be had: hands the library's GATT broadcasts (sent by BluetoothAgent) to a listener by action.
 */
package com.raldenex.ryfibluetoothlibrary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RyfitBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_GATT_CONNECTED = "com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.raldenex.ryfibluetoothlibrary.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.raldenex.ryfibluetoothlibrary.le.EXTRA_DATA";

    public interface BluetoothListening {
        void actionGattConnected(Context context, Intent intent);

        void actionGattDisconnected(Context context, Intent intent);

        void actionGattServicesDiscovered(Context context, Intent intent);

        void actionDataAvailable(Context context, Intent intent);
    }

    private final BluetoothListening listening;

    public RyfitBroadcastReceiver(BluetoothListening listening) {
        this.listening = listening;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_GATT_CONNECTED.equals(action)) {
            listening.actionGattConnected(context, intent);
        } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
            listening.actionGattDisconnected(context, intent);
        } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            listening.actionGattServicesDiscovered(context, intent);
        } else if (ACTION_DATA_AVAILABLE.equals(action)) {
            listening.actionDataAvailable(context, intent);
        }
    }
}
