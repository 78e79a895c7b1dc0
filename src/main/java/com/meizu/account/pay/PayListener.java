package com.meizu.account.pay;

/**
 * Result of PayPlatformImpl.pay: code 0 on success, else a PayResultCode value with the pay
 * service's message.
 */
public interface PayListener {
    void onPayResult(int code, OutTradeOrderInfo orderInfo, String message);
}
