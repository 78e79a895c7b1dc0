/*
 * Stand-in for the ryfit bluetooth library's GATT agent (com.raldenex.ryfibluetoothlibrary), outside code that
 * can't be had. Works on Android's Bluetooth API: connects GATT to the scale, discovers its services, enables
 * notifications on its notify characteristic and writes the command bytes to its write characteristic, one at a
 * time. It broadcasts the library's actions; each notification goes out as ACTION_DATA_AVAILABLE with the bytes
 * as spaced upper-case hex text ("FB F8 01"), the form BluetoothOperation2 parses.
 */
package com.raldenex.ryfibluetoothlibrary.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raldenex.ryfibluetoothlibrary.receiver.RyfitBroadcastReceiver;

import java.util.LinkedList;
import java.util.UUID;

public class BluetoothAgent {
    private static final String TAG = "BluetoothAgent";
    /** Client characteristic configuration descriptor, the standard switch for notifications. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private final LinkedList<byte[]> pending = new LinkedList<byte[]>();
    private boolean writing;

    public BluetoothAgent(Context context) {
        this.context = context;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        adapter = manager.getAdapter();
        return adapter != null;
    }

    public boolean connect(String address) {
        if (adapter == null || address == null) {
            return false;
        }
        if (gatt != null) {
            gatt.close();
        }
        synchronized (this) {
            writeCharacteristic = null;
            pending.clear();
            writing = false;
        }
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Writes a command given as hex text, e.g. "A5" or "FAF84D3C2B1A". */
    public void WriteValue(String hex) {
        write(hexToBytes(hex));
    }

    /**
     * Writes a user command: fields[0] the command byte and fields[1] the user number, both hex text as in the
     * one-string commands; then height - 200, age and sex, each a decimal number sent as one signed byte.
     */
    public void WriteValue(String[] fields) {
        byte[] head = hexToBytes(fields[0] + fields[1]);
        byte[] bytes = new byte[head.length + fields.length - 2];
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = 2; i < fields.length; i++) {
            bytes[head.length + i - 2] = (byte) Integer.parseInt(fields[i].trim());
        }
        write(bytes);
    }

    private synchronized void write(byte[] bytes) {
        pending.add(bytes);
        if (!writing) {
            writeNext();
        }
    }

    private synchronized void writeNext() {
        writing = false;
        if (gatt == null) {
            Log.e(TAG, "not connected, command dropped");
            pending.clear();
            return;
        }
        if (writeCharacteristic == null) {
            // services not discovered yet: the commands wait
            return;
        }
        while (!pending.isEmpty()) {
            writeCharacteristic.setValue(pending.removeFirst());
            writing = true;
            if (gatt.writeCharacteristic(writeCharacteristic)) {
                return;
            }
            writing = false;
            Log.e(TAG, "write refused");
        }
    }

    private void broadcast(String action, String data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(RyfitBroadcastReceiver.EXTRA_DATA, data);
        }
        context.sendBroadcast(intent);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(RyfitBroadcastReceiver.ACTION_GATT_CONNECTED, null);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BluetoothAgent.this) {
                    writeCharacteristic = null;
                    pending.clear();
                    writing = false;
                    if (gatt == g) {
                        gatt = null;
                    }
                }
                g.close();
                broadcast(RyfitBroadcastReceiver.ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The scale offers one characteristic that notifies and one that takes writes.
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                    if (writeCharacteristic == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                }
            }
            boolean enabling = false;
            if (notify != null) {
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor d = notify.getDescriptor(CCCD);
                if (d != null) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // commands wait until the descriptor is written
                    synchronized (BluetoothAgent.this) {
                        writing = true;
                    }
                    enabling = g.writeDescriptor(d);
                }
            }
            if (!enabling) {
                writeNext();
            }
            broadcast(RyfitBroadcastReceiver.ACTION_GATT_SERVICES_DISCOVERED, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            writeNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            broadcast(RyfitBroadcastReceiver.ACTION_DATA_AVAILABLE, toHex(c.getValue()));
        }
    };

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
