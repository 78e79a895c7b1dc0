package com.meizu.flyme.indpay.storage;

/**
 * The device as the pay server registered it: its device id, the client key the requests are
 * signed with, and the device key the server issued.
 */
public class ServerDeviceInfo {
    private String mDid;
    private String mClientSignKey;
    private String mDeviceKey;

    public ServerDeviceInfo(String did, String clientSignKey, String deviceKey) {
        mDid = did;
        mClientSignKey = clientSignKey;
        mDeviceKey = deviceKey;
    }

    public String getDid() {
        return mDid;
    }

    public String getClientSignKey() {
        return mClientSignKey;
    }

    public String getDeviceKey() {
        return mDeviceKey;
    }
}
