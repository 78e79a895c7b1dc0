package com.meizu.flyme.indpay.process.pay;

/**
 * Feature  确认支付结果回调
 */
public interface IConfirmListener {
    void onSuccess();

    /**
     * errCode is an IndPayResultCode value.
     */
    void onError(int errCode, String msg);

    void onCancel();
}
