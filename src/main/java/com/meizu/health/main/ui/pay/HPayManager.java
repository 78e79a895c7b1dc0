/*
 * Runs a purchase through an in-app payment SDK in three network steps. extPayUnLogin posts a cart
 * to create an order, OderCallBack posts the order's trade number to create a payment, and
 * PayCallBack hands the returned prepay id to payUnLogin. payUnLogin gives the SDK a
 * RequestBuilderFactory, so the SDK's own HTTP calls run through HNetManager by way of
 * PayRequestBuilder and PayRequest. The order's pay types are then offered in a menu dialog. The
 * chosen type is confirmed and the outcome shown as a toast.
 */
package com.meizu.health.main.ui.pay;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.meizu.flyme.indpay.process.base.request.entry.IPayRequest;
import com.meizu.flyme.indpay.process.base.request.entry.IPayRequestBuilder;
import com.meizu.flyme.indpay.process.base.request.entry.IPayResponseError;
import com.meizu.flyme.indpay.process.base.request.entry.IPayResponseListener;
import com.meizu.flyme.indpay.process.base.request.entry.IRequestBuilderFactory;
import com.meizu.flyme.indpay.process.base.request.entry.IResponseParser;
import com.meizu.flyme.indpay.process.pay.IConfirmListener;
import com.meizu.flyme.indpay.process.pay.IIndPayController;
import com.meizu.flyme.indpay.process.pay.IPayListener;
import com.meizu.flyme.indpay.process.pay.IndPayOrderInfo;
import com.meizu.flyme.indpay.process.pay.IndPaySdk;
import com.meizu.health.log.HLog;
import com.meizu.health.main.bizzbean.HBaseEntity;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;
import com.meizu.health.widget.alert.HMenuDialog;
import com.meizu.health.widget.alert.HToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HPayManager {

    private static final String API_ORDER_UNULOGIN = "https://store.example/order/create";
    private static final String API_PAY_UNULOGIN = "https://store.example/payment/create";
    private static HPayManager sManager = null;
    private static Object mLock = new Object();

    private HPayManager() {
    }

    /**
     * Creates the instance on first call; the lock guards only the construction itself.
     */
    public static HPayManager get() {
        if (sManager == null) {
            synchronized (mLock) {
                sManager = new HPayManager();
            }
        }
        return sManager;
    }

    /**
     * Starts the chain by creating an order; the reply goes to OderCallBack, which then requests
     * the payment.
     */
    public void extPayUnLogin(Context context, String cart_info) {
        // Fixed sample cart; the passed cart_info is not used.
        cart_info = "[{\"goods_id\":1,\"goods_number\":3},{\"goods_id\":2,\"goods_number\":1}]";
        HLog.d("cart_info:" + cart_info);

        Map<String, String> params = new HashMap<>();
        params.put("cart_info", cart_info);

        new HNetBuilder().setUrl(API_ORDER_UNULOGIN).setParam(params).setRequestType(2).execute(context, true,
                new OderCallBack(context));

    }

    /**
     * If the SDK returns no controller, this does nothing and shows no message. The prepay id the
     * store gave the payment goes into pay.
     */
    public void payUnLogin(Context context, String prepay_id) {
        IRequestBuilderFactory mRequestBuilderFactory = new RequestBuilderFactory(context);
        // The factory makes the SDK build every request it sends with this class's network code.
        final IIndPayController payController = IndPaySdk.instanceIndPayController(context, mRequestBuilderFactory);
        if (payController != null) {
            payController.pay(prepay_id, new IPayListener() {
                @Override
                public void onResult(final IndPayOrderInfo indPayOrderInfo) {

                    // The context passed in must be an Activity, since both the menu dialog and
                    // confirm take one.
                    final Activity activity = (Activity) context;

                    final List<IndPayOrderInfo.IndPayOrderPayType> payTypes = indPayOrderInfo.payTypes;
                    String title = "选择支付方式";
                    String message = "费用总额:" + indPayOrderInfo.total_fee;
                    // Null pay types give an empty menu rather than a failure; two types named A
                    // and B give a two-item menu in that order.
                    String menuItems[] = new String[payTypes == null ? 0 : payTypes.size()];
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = payTypes.get(i).name;
                    }

                    HMenuDialog.createMenuDialog(activity, title, message, menuItems, new HMenuDialog.MenuListItemClickListener() {
                        @Override
                        public void onDialogItemClick(int which) {
                            // which indexes the same list the menu was built from, so a menu
                            // position maps straight to a pay type.
                            final String channel_id = payTypes.get(which).payType;
                            // Confirms with the chosen type's payType code, not its display name;
                            // each of the three outcomes ends in one toast.
                            payController.confirm(activity, channel_id, new IConfirmListener() {
                                @Override
                                public void onSuccess() {
                                    HToast.show(context, "支付成功");
                                }

                                @Override
                                public void onError(int i, String errorMessage) {
                                    HToast.show(context, "支付失败：" + errorMessage);
                                }

                                @Override
                                public void onCancel() {
                                    HToast.show(context, "支付取消");
                                }

                            });
                        }

                        @Override
                        public void onBack() {
                        }
                    },true,true);
                }

                @Override
                public void onError(int i, String message) {
                    // This covers failures before any pay type is offered, such as the SDK not
                    // loading the order.
                    HToast.show(context, "支付失败：" + message);
                }

                @Override
                public void onCancel() {
                    HToast.show(context, "支付取消");
                }
            });
        }

    }

    /**
     * Reply type of the payment request; only prepay_id is read here.
     */
    private static class PayResult extends HBaseEntity {
        private String prepay_id;
        private String sign_type;
        private String sign_nonce;
        private String sign;

        public String getPrepay_id() {
            return prepay_id;
        }

        public String getSign_type() {
            return sign_type;
        }

        public String getSign_nonce() {
            return sign_nonce;
        }

        public String getSign() {
            return sign;
        }
    }

    /**
     * Reply type of the order request; its trade number is the key of the payment request.
     */
    private static class OrderResult extends HBaseEntity {
        private String partner_trade_no;

        public String getPartner_trade_no() {
            return partner_trade_no;
        }
    }

    private class OderCallBack extends HNetManager.ResultCallback<OrderResult> {
        private Context mContext;

        public OderCallBack(Context context) {
            mContext = context;
        }

        @Override
        public void onError(int errcode, String message) {
            // A failed order request shows the message and ends the chain there.
            HToast.show(mContext, message);
        }

        @Override
        public void onResponse(OrderResult response) {

            // The trade number from the order becomes the payment request's parameter.
            String partner_trade_no = response.getPartner_trade_no();
            String rand_device_ticket = "";
            HLog.d("partner_trade_no:" + partner_trade_no + ",rand_device_ticket:" + rand_device_ticket);

            Map<String, String> params = new HashMap<>();
            params.put("partner_trade_no", partner_trade_no);
            params.put("rand_device_ticket", rand_device_ticket);

            new HNetBuilder().setUrl(API_PAY_UNULOGIN).setParam(params).setRequestType(2).execute(mContext, true,
                    new PayCallBack(mContext));
        }
    }

    private class PayCallBack extends HNetManager.ResultCallback<PayResult> {
        private Context mContext;

        public PayCallBack(Context context) {
            mContext = context;
        }

        @Override
        public void onError(int errcode, String message) {
            // A failed payment request shows the message, and the SDK is never reached.
            HToast.show(mContext, message);
        }

        /**
         * Reaching this point is what starts the SDK pay flow, for the payment's prepay id.
         */
        @Override
        public void onResponse(PayResult response) {
            HLog.d("PayCallBack:" + response);
            payUnLogin(mContext, response.getPrepay_id());
        }
    }

    /**
     * The SDK calls create for each request it needs, and each call gets a new builder bound to
     * the same context.
     */
    private class RequestBuilderFactory implements IRequestBuilderFactory {
        private Context mContext;

        public RequestBuilderFactory(Context context) {
            mContext = context;
        }

        @Override
        public IPayRequestBuilder create() {
            return new PayRequestBuilder(mContext);
        }
    }

    /**
     * build sends the SDK's request through HNetManager (buildGet returns one that sends nothing).
     * The reply's data is parsed into the type of the TypeToken and handed to the listener on the
     * main thread; a failure, or no network at all, reaches the listener's onError.
     */
    private class PayRequestBuilder implements IPayRequestBuilder {
        private Context mContext;
        private String mUrl;
        private Map<String, String> mHeaders = new HashMap<>();
        private Map<String, String> mParams = new HashMap<>();
        /**
         * Left null, the reply text is passed to the listener unparsed.
         */
        private TypeToken mTypeToken;
        private IPayResponseListener mListener;

        public PayRequestBuilder(Context context) {
            mContext = context;
        }

        @Override
        public PayRequestBuilder setUrl(final String url) {
            mUrl = url;
            return this;
        }

        @Override
        public PayRequestBuilder setHeader(final String key, final String value) {
            mHeaders.put(key, value);
            return this;
        }

        @Override
        public PayRequestBuilder setTypeToken(final TypeToken typeToken) {
            mTypeToken = typeToken;
            return this;
        }

        @Override
        public PayRequestBuilder setListener(final IPayResponseListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        public PayRequestBuilder addParam(final String key, final String value) {
            mParams.put(key, value);
            return this;
        }

        @Override
        public PayRequest build() {
            // The request object is also the network callback, so the SDK can cancel it after
            // build returns.
            PayRequest request = new PayRequest(mTypeToken, mListener);
            // Without a network, hasNetwork has already told the listener, and nothing is sent.
            if (request.hasNetwork(mContext)) {
                HNetManager.get().httpPost(mUrl, mHeaders, mParams, request);
            }
            return request;
        }

        @Override
        public PayRequest buildGet() {
            return new PayRequest(mTypeToken, mListener);
        }
    }

    /**
     * One request on its way: HNetManager answers it here, and unless it was cancelled the reply
     * goes on to the SDK's listener.
     */
    private class PayRequest extends HNetManager.ResultCallback<String> implements IPayRequest {
        private TypeToken mTypeToken;
        private IPayResponseListener mListener;
        private boolean mCanceled;

        public PayRequest(TypeToken typeToken, IPayResponseListener listener) {
            mTypeToken = typeToken;
            mListener = listener;
        }

        /**
         * Reports a missing network itself, with code -1 and the no-network flag set, so
         * getShowMessage can swap in the caller's resource text.
         */
        boolean hasNetwork(Context context) {
            if (new HNetBuilder().hasNetwork(context)) {
                return true;
            }
            if (mListener != null) {
                mListener.onError(new PayResponseError(-1, "网络不可用，请检查网络设置", true));
            }
            return false;
        }

        @Override
        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Only sets a flag; onResponse and onError check it and drop the reply when it arrives.
         */
        @Override
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public void onError(int errcode, String message) {
            // Errors after a cancel, or with no listener, are dropped.
            if (!mCanceled && mListener != null) {
                mListener.onError(new PayResponseError(errcode, message, false));
            }
        }

        @Override
        public void onResponse(String data) {
            if (mCanceled || mListener == null) {
                return;
            }
            Object response;
            try {
                // With a TypeToken, Gson parses the reply into the token's type; without one, the
                // raw string is handed on.
                response = mTypeToken == null ? data : new Gson().fromJson(data, mTypeToken.getType());
            } catch (JsonParseException e) {
                // A parse failure goes through onError, so it honours cancellation too and carries
                // code -1.
                onError(-1, e.getMessage());
                return;
            }
            mListener.onResponse(response);
        }
    }

    /**
     * The code and message HNetManager or the server gave; whether it failed for want of a
     * network.
     */
    private class PayResponseError implements IPayResponseError {
        private int mCode;
        private String mMessage;
        private boolean mNoNetwork;

        public PayResponseError(int code, String message, boolean noNetwork) {
            mCode = code;
            mMessage = message;
            mNoNetwork = noNetwork;
        }

        @Override
        public String getShowMessage(Context context) {
            return mMessage;
        }

        @Override
        public String getShowMessage(final Context context, final int noNetworkRes) {
            // With the no-network flag set and a nonzero resource id, the resource string replaces
            // the stored message; an id of 0 keeps the stored message.
            return mNoNetwork && noNetworkRes != 0 ? context.getString(noNetworkRes) : mMessage;
        }

        @Override
        public int getBusinessCode() {
            return mCode;
        }
    }

    /**
     * Both callbacks have empty bodies, so responses and errors given to it are dropped.
     */
    private class PayResponseListener implements IPayResponseListener {

        @Override
        public void onResponse(Object t) {
        }

        @Override
        public void onError(IPayResponseError error) {
        }
    }

    /**
     * Returns null for any input.
     */
    private class ResponseParser implements IResponseParser<String> {

        @Override
        public String parse(final String data) {
            return null;
        }
    }

}
