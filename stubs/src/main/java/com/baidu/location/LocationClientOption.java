package com.baidu.location;

/** Stand-in for the Baidu location SDK's LocationClientOption (stubs/): how often and what LocationClient reports. */
public class LocationClientOption {
    private int scanSpan;
    private String coorType = "gcj02";
    private boolean needAddress;
    private boolean openGps;
    private boolean needPoiList;

    /** Below 1000 ms: one fix, then the client stops; else a fix at most every scanSpan ms. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setIsNeedLocationPoiList(boolean needPoiList) {
        this.needPoiList = needPoiList;
    }
}
