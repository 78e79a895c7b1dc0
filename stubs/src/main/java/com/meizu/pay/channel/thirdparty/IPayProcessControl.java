package com.meizu.pay.channel.thirdparty;

/**
 * Stand-in for the third-party pay channel library: handle on a running payment.
 */
public interface IPayProcessControl {
}
