package com.meizu.pay.channel.thirdparty;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

/**
 * Stand-in for the third-party pay channel library. The channels' apps (WeChat, Alipay) are not
 * here, so a payment is never made: the client answers unpaid on the given handler.
 */
public class ThirdPartyPayFactory {

    public static ThirdPartyBaseClient getInstance(Activity activity, Handler handler, ThirdPartyType type,
            ThirdPartyBaseClient.IPayResultListener listener, IPayProcess process) {
        return new UnpaidClient(handler, type, listener, process);
    }

    private static class UnpaidClient extends ThirdPartyBaseClient implements IPayProcessControl {
        private final Handler mHandler;
        private final ThirdPartyType mType;
        private final IPayResultListener mListener;
        private final IPayProcess mProcess;

        UnpaidClient(Handler handler, ThirdPartyType type, IPayResultListener listener, IPayProcess process) {
            mHandler = handler;
            mType = type;
            mListener = listener;
            mProcess = process;
        }

        @Override
        public void pay(final PayInfo payInfo, final double amount) {
            final boolean started = payInfo != null && !TextUtils.isEmpty(payInfo.query);
            mProcess.onStart(this, started);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(mType, payInfo, started ? "unpaid" : "no pay credentials", amount);
                    mProcess.onFinish();
                }
            });
        }
    }
}
