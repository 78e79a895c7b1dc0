/*
 * Plain mutable holder for one device's id, code, model, address and signal strength, as passed to
 * IBleCallback.onFindDevice.
 */
package com.meizu.health.device;

public class DeviceInfo {
    public int id;
    public String code;
    public String model;
    public String deviceModel;
    public String address;
    public int rssi;

    /**
     * Leaves deviceModel as an empty string rather than null.
     */
    public DeviceInfo(int id, String code, String model, String address, int rssi) {
        this(id,code,model,"",address,rssi);
    }

    public DeviceInfo(int id, String code, String model, String deviceModel, String address, int rssi) {
        this.id = id;
        this.code = code;
        this.model = model;
        this.deviceModel = deviceModel;
        this.address = address;
        this.rssi = rssi;
    }
}
