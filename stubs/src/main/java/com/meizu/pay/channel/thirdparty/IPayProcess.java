package com.meizu.pay.channel.thirdparty;

/**
 * Stand-in for the third-party pay channel library: progress of a payment.
 */
public interface IPayProcess {
    void onStart(IPayProcessControl control, boolean started);

    void onProcessing(String message);

    void onFinish();
}
