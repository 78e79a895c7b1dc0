package com.meizu.flyme.indpay.process.base.request.entry;

/**
 * Feature  网络请求回调：1. 成功要带空的解析泛型，2. 失败接口包含  错误码、错误msg、是否无网络解析
 * <p/>
 */
public interface IPayResponseListener<T> {
    public void onResponse(T response);

    /**
     * For signed responses, signature failures also arrive here as a ResultSignError.
     */
    public void onError(IPayResponseError error);
}
