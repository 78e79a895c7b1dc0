/*
 * Integer error codes handed to listeners along with a message. RESULT_CODE_UNKNOWN_ERROR covers
 * server and third-party failures that have no more specific code.
 */
package com.meizu.flyme.indpay.process.pay;

public class IndPayResultCode {

    public static final int RESULT_CODE_READ_DEVICE_INFO_ERROR = 1;

    public static final int RESULT_CODE_INVOKE_ERROR = 2;

    public static final int RESULT_CODE_PARAMS_EMPTY_ERROR = 3;

    public static final int RESULT_CODE_SERVER_DEVICE_INFO_ERROR = 4;

    /**
     * 返回内容签名错误
     */
    public static final int RESULT_CODE_SIGN_ERROR = 5;

    public static final int RESULT_CODE_WX_UNINSTALL_ERROR = 6;

    public static final int RESULT_CODE_UNKNOWN_ERROR = 10;
}
