/*
 * Contract for response types that check their own signature. checkParams reports the verdict
 * through a CheckResult callback, which IndPayResponseListener uses to decide whether to deliver.
 */
package com.meizu.flyme.indpay.process.pay.sdk;

import android.content.Context;

/**
 * Feature 验签
 */
public interface IParamsCheck {

    /**
     * 实现该接口的类如果作为接收端的参数，就必须实现签名验证。
     *
     * @param checkResult 返回验签结果为true和false
     */
    public void checkParams(Context context, CheckResult checkResult);

    /**
     * 返回待验签的字符串
     */
    public String transToBaseStr();

    public interface CheckResult {
        public void onResult(boolean isSuccess);
    }
}
