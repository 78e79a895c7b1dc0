package com.meizu.flyme.indpay.process.base.request.entry;

import android.content.Context;

/**
 * Feature  网络请求失败：错误码、错误msg、是否无网络
 */
public interface IPayResponseError {
    public String getShowMessage(Context context);

    /**
     * @param noNetworkRes string resource shown when the request failed for want of a network, 0
     *                     for none
     */
    public String getShowMessage(Context context, int noNetworkRes);

    public int getBusinessCode();
}
