package com.baidu.location;

/** Stand-in for the Baidu location SDK's listener (stubs/): one call a fix. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
