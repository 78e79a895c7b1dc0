/*
 * Passes a network response to subclass code only after the response verifies its own signature. A
 * failed check goes to this same listener's onError as a sign error.
 */
package com.meizu.flyme.indpay.process.base.request.response;

import android.content.Context;

import com.meizu.flyme.indpay.process.base.request.entry.IPayResponseListener;
import com.meizu.flyme.indpay.process.pay.sdk.IParamsCheck;
import com.meizu.flyme.indpay.process.pay.sdk.ResultSignError;

/**
 * Feature 支付网络请求的callback函数
 * <p/>
 */
public abstract class IndPayResponseListener<T extends IParamsCheck> implements IPayResponseListener<T> {

    private Context mContext;

    /**
     * 接收返回参数时，需要验签，所以初始化Context
     */
    public void initSecure(Context context) {
        // Must be called before a response arrives, or checkParams is handed a null mContext.
        mContext = context;
    }

    @Override
    public void onResponse(final T result) {
        // A null response is dropped silently, so neither onIndPayResponse nor onError is called.
        if (result == null) {
            return;
        }

        result.checkParams(mContext, new IParamsCheck.CheckResult() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    onIndPayResponse(result);
                } else {
                    IndPayResponseListener.this.onError(new ResultSignError());
                }
            }
        });
    }

    public abstract void onIndPayResponse(T response);
}
