/*
 * Entry point of the SDK, and each call creates a new BaseIndPayController. confirm must be called
 * on the same instance that completed pay, because the order is held there.
 */
package com.meizu.flyme.indpay.process.pay;

import android.content.Context;

import com.meizu.flyme.indpay.process.base.request.entry.IRequestBuilderFactory;
import com.meizu.flyme.indpay.process.pay.sdk.BaseIndPayController;

/**
 * Feature SDK的入口，使用方只需实例化出可操作的IIndPayController
 * <p/>
 */
public class IndPaySdk {

    /**
     * 入口
     */
    public static IIndPayController instanceIndPayController(Context context, IRequestBuilderFactory requestBuilderFactory) {
        return new BaseIndPayController(context, requestBuilderFactory);
    }

}
