/*
 * Plays a scale on Robolectric's Bluetooth shadows by hooking the GATT connection to its device.
 * When the app connects, the interceptor registers one primary service with a notify
 * characteristic (carrying a CCCD) and a write characteristic. accept() swaps this object in as
 * the GATT callback and keeps the app's callback as phone, forwarding events to it, which lets
 * this object see each write. Every write is logged as uppercase hex and, when on() mapped that
 * exact command, answered by notifications pushed through phone. The app must connect before
 * accept, and accept must come before send or any write.
 */
package com.raldenex.ryfibluetoothlibrary;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A ryfit scale played through Robolectric's Bluetooth shadows: it takes the phone's GATT connection, records
 * each command written to it (as hex text) and answers a command with the frames set for it by {@link #on}.
 */
public class FakeScale extends BluetoothGattCallback {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * CCCD is the standard Client Characteristic Configuration descriptor, 0x2902;
     * onDescriptorWrite treats a write to it as notifications being on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /**
     * The uppercase hex of every write in order, including writes that have no answer.
     */
    public final List<String> commands = new ArrayList<>();
    /**
     * Reflects only the last descriptor written, so a later write to any other descriptor turns it
     * false again.
     */
    public boolean notifying;
    /**
     * Keyed by exact hex text. Calling on() again for the same command replaces its frames.
     */
    private final Map<String, String[]> answers = new HashMap<>();
    private final BluetoothGattCharacteristic notify;
    /**
     * Set by the interceptor when the app connects; null until then, so accept and send need a
     * connect first.
     */
    private BluetoothGatt gatt;
    /**
     * The app's callback, captured by accept. send and every forwarding override call it, so they
     * need accept first.
     */
    private BluetoothGattCallback phone;

    public FakeScale(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Runs when the app connects to device and hands over the new BluetoothGatt. The service
        // becomes discoverable and notification on notify is allowed.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
        });
    }

    /** Frames sent back when the phone writes this command (hex text, e.g. "A201"). */
    public FakeScale on(String command, String... frames) {
        answers.put(command, frames);
        return this;
    }

    /** The scale takes the connection the phone asked for, then says hello ("FB F8"). */
    public void accept() {
        // The app's callback is captured before it is replaced, so every shadow event passes
        // through this object and is then forwarded.
        phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        // The connection reaches the app through onConnectionStateChange, which forwards it; the
        // hello frame follows straight after.
        shadowOf(gatt).notifyConnection(device.getAddress());
        send("FB F8 01");
    }

    /** The scale goes away. */
    public void leave() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** One notification from the scale, written as spaced hex (it reaches the app once the main looper runs). */
    public void send(String frame) {
        // notify is shared, so the value set here is what the app reads inside the callback.
        notify.setValue(parse(frame));
        phone.onCharacteristicChanged(gatt, notify);
    }

    /**
     * Delivers work posted to the main looper, such as the app handling a frame it was sent.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        phone.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        phone.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        // A write to any other descriptor sets notifying back to false.
        notifying = d.getUuid().equals(CCCD);
        phone.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        StringBuilder sb = new StringBuilder();
        for (byte b : c.getValue()) {
            // b & 0xff keeps bytes above 0x7F positive, so byte 0xFA prints as FA and not as a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xff));
        }
        String command = sb.toString();
        commands.add(command);
        // The app hears that its write completed before any answer frames are pushed.
        phone.onCharacteristicWrite(g, c, status);
        String[] frames = answers.get(command);
        if (frames != null) {
            for (String frame : frames) {
                // Frames go out in the order given to on(), each overwriting notify's value just
                // before its callback.
                notify.setValue(parse(frame));
                phone.onCharacteristicChanged(gatt, notify);
            }
        }
    }

    /**
     * Splits on single spaces and reads each part as base 16, so "FB F8 01" gives three bytes. A
     * double space or a bad digit throws NumberFormatException.
     */
    private static byte[] parse(String frame) {
        String[] hex = frame.split(" ");
        byte[] bytes = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return bytes;
    }
}
