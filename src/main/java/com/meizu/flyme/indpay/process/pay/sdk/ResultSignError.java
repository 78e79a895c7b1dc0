/*
 * Error reported when a response fails its signature check; it always carries
 * RESULT_CODE_SIGN_ERROR and a fixed message.
 */
package com.meizu.flyme.indpay.process.pay.sdk;

import android.content.Context;

import com.meizu.flyme.indpay.process.base.request.entry.IPayResponseError;
import com.meizu.flyme.indpay.process.pay.IndPayResultCode;

public class ResultSignError implements IPayResponseError {
    @Override
    public String getShowMessage(Context context) {
        return "返回内容签名错误";
    }

    @Override
    public String getShowMessage(Context context, int noNetworkRes) {
        // A zero resource id means no message resource was supplied, so the fixed sign-error text
        // is used instead.
        return noNetworkRes == 0 ? "返回内容签名错误" : context.getString(noNetworkRes);
    }

    @Override
    public int getBusinessCode() {
        return IndPayResultCode.RESULT_CODE_SIGN_ERROR;
    }
}
