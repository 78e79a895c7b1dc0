package com.meizu.pay.channel.thirdparty;

/**
 * Stand-in for the third-party pay channel library: a client that hands a payment to the
 * channel's app and reports how it ended.
 */
public abstract class ThirdPartyBaseClient {

    public interface IPayResultListener {
        void onSuccess(ThirdPartyType type, PayInfo payInfo, double amount);

        void onError(ThirdPartyType type, PayInfo payInfo, String errorMessage, double amount);

        void onCanceled(ThirdPartyType type, PayInfo payInfo, double amount);
    }

    public abstract void pay(PayInfo payInfo, double amount);
}
