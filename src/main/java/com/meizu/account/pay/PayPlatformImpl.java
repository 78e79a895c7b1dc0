/*
 * Static entry points that build a pay controller and immediately call startRequest: pay uses
 * SystemPayController with two null trailing arguments, and extPay uses ExtPayController.
 */
package com.meizu.account.pay;

import android.app.Activity;

public class PayPlatformImpl {

    public static final void pay(Activity activity, OutTradeOrderInfo orderInfo, PayListener payListener){

        new SystemPayController(activity, orderInfo, payListener, null,
                null).startRequest();
    }

    public static final void extPay(Activity activity , String orderInfo ,ExtPayListener listener){
        new ExtPayController(activity ,orderInfo, listener).startRequest();
    }

}
