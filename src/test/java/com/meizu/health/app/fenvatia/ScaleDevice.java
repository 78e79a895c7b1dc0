/*
 * Simulates a body scale for the Robolectric Bluetooth shadows. The constructor hooks onGatt into
 * the shadow device. When the app connects, onGatt builds the write and notify services, wraps the
 * app's GATT callback so each written frame is recorded in frames, and publishes the gatt.
 * advertise feeds the running LE scans. acceptConnection waits for that gatt and then reports the
 * link up. send pushes a hex frame as a notification, and drop reports a disconnect. gatt and
 * notify are set only in onGatt, so acceptConnection must follow the app's connect, and send and
 * drop need a connection first.
 */
package com.meizu.health.app.fenvatia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A body scale played through Robolectric's Bluetooth shadows: it advertises, offers the write
 * (ffe5/ffe9) and notify (ffe0/ffe4) services, records every frame written to it and sends frames
 * as notifications.
 */
public final class ScaleDevice {
    static final UUID WRITE_SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_CHAR = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHAR = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    /**
     * This is the client configuration descriptor the app writes to switch notifications on; only
     * write permission is given.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    public final String mac;
    /** Frames written to the write characteristic, as upper-case hex. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because onGatt sets it on whatever thread the app connects from, while
     * acceptConnection polls it from the test thread.
     */
    public volatile BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;

    public ScaleDevice(BluetoothAdapter adapter, String mac, String name) {
        this.adapter = adapter;
        this.mac = mac;
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The interceptor runs for every GATT connection to this device, so a reconnect rebuilds
        // both services and replaces gatt and notify.
        shadowOf(device).setGattConnectionInterceptor(this::onGatt);
    }

    private void onGatt(BluetoothGatt g) {
        BluetoothGattService write = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService read = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        read.addCharacteristic(notify);
        shadowOf(g).addDiscoverableService(write);
        shadowOf(g).addDiscoverableService(read);
        shadowOf(g).allowCharacteristicNotification(notify);
        // The app's callback is kept before it is replaced, so every event is still passed on to
        // the app.
        final BluetoothGattCallback app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // The frame is recorded before it is forwarded, so a test waiting on frames.size()
                // sees it no later than the app handles the write result.
                frames.add(hex(c.getValue()));
                app.onCharacteristicWrite(gatt, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(gatt, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(gatt, c);
            }
        });
        gatt = g;
    }

    /** One advertisement seen by the phone's running LE scan. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            // The scan record is empty, so the app only learns the device, its name and the rssi.
            cb.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** Accepts the connection the phone asked for. */
    public void acceptConnection() {
        // onGatt runs only once the app's connect reaches the shadow, so this waits up to five
        // seconds for it.
        await(() -> gatt != null, 5000);
        shadowOf(gatt).notifyConnection(mac);
    }

    public void send(String hexFrame) {
        notify.setValue(bytes(hexFrame));
        // This fetches the callback now installed, which is the wrapper from onGatt, so the app
        // gets the frame on the calling thread.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    public void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /** Runs the main looper until the condition holds, letting the SDK's threads work meanwhile. */
    public static void await(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, while idle() runs main-looper work only up to the
        // looper's current clock; work delayed to later is not run here.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling before each check lets posted main-thread work finish, and the 20 ms sleep
            // gives the SDK's background threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // For a negative byte, %02X prints the unsigned value, so (byte) 0xAB becomes "AB"
            // rather than a sign-extended string.
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        // Each byte takes two hex digits, and an odd trailing digit is dropped: "AB1" gives one
        // byte, 0xAB, which parses as 171 and casts to -85.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
