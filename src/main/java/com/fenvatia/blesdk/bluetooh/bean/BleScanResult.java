/*
 * Holds one BLE scan hit: name, address, RSSI and raw scan record come from the constructor, and a
 * hex result string, once set, classifies the device through ByteUtils.parseDeviceType. Its
 * natural ordering sorts by RSSI ascending, the reverse of BleRssiComparator.
 */
package com.fenvatia.blesdk.bluetooh.bean;

import android.bluetooth.BluetoothDevice;

import com.fenvatia.blesdk.bluetooh.ByteUtils;

/**
 * 蓝牙扫描结果.
 */

public class BleScanResult implements  Comparable{
    private String bleName;
    private String bleAddr;
    private Integer bleRssi;
    private String result;
    private byte[] scanRecord;
    private BluetoothDevice bluetoothDevice;
    /**
     * Set true only for types 1013 and 1014, and never reset here.
     */
    private boolean typeKnown;
    private int deviceType;
    private int scanCount;

    public int getScanCount() {
        return scanCount;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public String getBleName() {
        return bleName;
    }

    public String getBleAddr() {
        return bleAddr;
    }

    public Integer getBleRssi() {
        return bleRssi;
    }

    @Override
    public int compareTo(Object o) {
        BleScanResult bleScanResult = (BleScanResult)o;
        return compareRssi(bleScanResult);
    }


    public BleScanResult() {
    }

    public BleScanResult(String bleName, String bleAddr, Integer bleRssi, byte[] scanRecord) {
        this.bleName = bleName;
        this.bleAddr = bleAddr;
        this.bleRssi = bleRssi;
        this.scanRecord = scanRecord;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
        // Only 1013, 1014 and 1017 are stored, and 1017 leaves typeKnown false. Any other code,
        // 999 included, keeps the previous deviceType, which is 0 on a fresh object.
        switch(ByteUtils.parseDeviceType(result)){
            case 1013:
                this.deviceType = 1013;
                this.typeKnown = true;
                break;
            case 1014:
                this.deviceType = 1014;
                this.typeKnown = true;

                break;
            case 1017:
                this.deviceType = 1017;
                break;
            default:
                break;
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        return "[" + "bleName=" + bleName + " bleAddr=" + bleAddr + " bleRssi=" + bleRssi + " device=" + bluetoothDevice + " result=" + result + " scanRecord=" + " ]";
    }

    public int compareRssi(BleScanResult otherBleScanResult) {
        // Weaker signals sort first here. A null own RSSI reports equal, while a null RSSI on the
        // other result throws from Integer.compareTo.
        return  (getBleRssi() != null) ? getBleRssi().compareTo(otherBleScanResult.getBleRssi())  : 0;
    }

}
