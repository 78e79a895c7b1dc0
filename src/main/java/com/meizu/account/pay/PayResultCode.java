package com.meizu.account.pay;

/**
 * Codes the pay listeners get. The pay service's error codes that are part of this set pass
 * through; any other error code becomes CODE_ERROR_UNKNOWN, so an error never reads as success.
 */
public class PayResultCode {
    public static final int CODE_SUCCESS = 0;
    /** The user left the payment. */
    public static final int CODE_ERROR_CANCEL = 1;
    /** The payment was not made. */
    public static final int CODE_ERROR_UNPAID = 2;
    /** The service refused the order (missing or invalid order data). */
    public static final int CODE_ERROR_ORDER = 3;
    public static final int CODE_ERROR_UNKNOWN = 99;
    /** The pay service could not be reached or failed. */
    public static final int CODE_ERROR_SERVICE_EXCEPTION = 100;

    public static int fixCode(int serviceCode) {
        switch (serviceCode) {
            case CODE_ERROR_CANCEL:
            case CODE_ERROR_UNPAID:
            case CODE_ERROR_ORDER:
            case CODE_ERROR_SERVICE_EXCEPTION:
                return serviceCode;
            default:
                return CODE_ERROR_UNKNOWN;
        }
    }
}
