package com.meizu.pay.channel.thirdparty;

/**
 * Stand-in for the third-party pay channel library: the channels it can pay through.
 */
public enum ThirdPartyType {
    NOWPAY_WX("nowpay_wx"),
    TENCENT_WX("tencent_wx"),
    ALIPAY("alipay");

    private final String mTypeName;

    ThirdPartyType(String typeName) {
        mTypeName = typeName;
    }

    public String getTypeName() {
        return mTypeName;
    }
}
