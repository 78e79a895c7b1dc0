/*
 * Receives an IBleDevice's events: scan start and stop, each found device, connection changes and
 * errors, and data as JsonObject.
 */
package com.meizu.health.device;

import com.google.gson.JsonObject;

public interface IBleCallback {
    void onScan();

    void onFindDevice(DeviceInfo deviceInfo);

    void onStopScan();

    void onConnectDevice();

    void onDisconnectDevice();

    void receive(JsonObject value);

    void notify(JsonObject value);

    void onConnectError(String err);
}
