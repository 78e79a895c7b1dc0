/*
 * Operations a BLE client offers, each keyed by the device address string: adapter access, scan
 * control, connect and disconnect, service lookup, and characteristic read, write, notification
 * and indication requests. AbstractClientBle implements setBleRequest, startScan and stopScan and
 * leaves the rest to subclasses.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.UUID;

public interface IBle {

    BluetoothAdapter getBluetoothAdapter();

    boolean adapterEnabled();

    boolean discoverServices(String bleAddr);

    BleService getService(String bleAddr, UUID serviceUuid);

    ArrayList<BleService> getServices(String bleAddr);

    void setBleRequest(BleRequest bleRequest);

    String getBTAdapterMacAddr();

    boolean requestReadCharacteristic(String bleAddr, GattCharacteristicWrapper characteristic);

    boolean requestWriteCharacteristic(String bleAddr, GattCharacteristicWrapper characteristic, String value);

    boolean requestWriteCharacteristic(String bleAddr, GattCharacteristicWrapper characteristic, String value, int retryCount);

    boolean requestCharacteristicNotification(String bleAddr, GattCharacteristicWrapper characteristic);

    boolean requestStopNotification(String bleAddr, GattCharacteristicWrapper characteristic);

    boolean requestIndication(String bleAddr, GattCharacteristicWrapper characteristic);

    boolean requestConnect(String bleAddr);

    void disconnect(String bleAddr);

    boolean startScan();

    void stopScan();

}
