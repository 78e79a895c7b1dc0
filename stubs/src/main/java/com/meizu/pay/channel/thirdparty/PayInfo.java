package com.meizu.pay.channel.thirdparty;

/**
 * Stand-in for the third-party pay channel library: one payment, the channel's type name and the
 * credentials the pay server issued for it.
 */
public class PayInfo {
    public String paymentType;
    public String query;
}
