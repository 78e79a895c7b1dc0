/*
 * Controls one BLE device (scan, connect by address, send, ota, bind state and teardown), with
 * results delivered to the IBleCallback passed to setCallback.
 */
package com.meizu.health.device;

public interface IBleDevice {
    void init(boolean finish);
    void setCallback(IBleCallback callback);
    void scan();
    void stopScan();
    void connect(String address);
    void send(String writeOutChar, String value);
    void disconnect();
    void ota(String fwPath);
    void setBind();
    void setUnBind();
    void destroy();
}
