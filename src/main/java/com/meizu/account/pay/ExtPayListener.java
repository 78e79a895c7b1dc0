package com.meizu.account.pay;

/**
 * Result of PayPlatformImpl.extPay: code 0 on success, else a PayResultCode value with the pay
 * service's message.
 */
public interface ExtPayListener {
    void onPayResult(int code, String orderInfo, String message);
}
