/*
 * Receives a prepay's display order info, a cancellation, or an error code with its message.
 */
package com.meizu.flyme.indpay.process.pay;

/**
 * Feature  预支付结果回调
 */
public interface IPayListener {
    void onResult(IndPayOrderInfo ioInfo);

    void onCancel();

    void onError(int errCode, String msg);
}
