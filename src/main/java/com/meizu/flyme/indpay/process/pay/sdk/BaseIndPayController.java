/*
 * Runs the two-step payment flow behind IIndPayController. pay creates an IndPayProcess, which
 * first registers the device with the server when no server device info is stored, then checks the
 * prepay order and keeps the resulting OrderInfo on the controller. confirm creates a
 * ConfirmProcess, which reads that OrderInfo, asks the server to place the payment, maps the
 * returned channel to a third-party client and launches it. Each process is returned as an
 * IProcessController so the caller can cancel its pending requests, and results come back through
 * the listeners passed in.
 */
package com.meizu.flyme.indpay.process.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meizu.flyme.indpay.log.Loger;
import com.meizu.flyme.indpay.process.R;
import com.meizu.flyme.indpay.process.base.request.IndPayRequestManager;
import com.meizu.flyme.indpay.process.base.request.SecureRequestManager;
import com.meizu.flyme.indpay.process.base.request.data.IndPayInfo;
import com.meizu.flyme.indpay.process.base.request.data.OrderInfo;
import com.meizu.flyme.indpay.process.base.request.data.SecureInfo;
import com.meizu.flyme.indpay.process.base.request.entry.IPayRequest;
import com.meizu.flyme.indpay.process.base.request.entry.IPayResponseError;
import com.meizu.flyme.indpay.process.base.request.entry.IRequestBuilderFactory;
import com.meizu.flyme.indpay.process.base.request.response.IndPayResponseListener;
import com.meizu.flyme.indpay.process.base.util.DeviceInfoHelper;
import com.meizu.flyme.indpay.process.pay.IConfirmListener;
import com.meizu.flyme.indpay.process.pay.IIndPayController;
import com.meizu.flyme.indpay.process.pay.IPayListener;
import com.meizu.flyme.indpay.process.pay.IProcessController;
import com.meizu.flyme.indpay.process.pay.IndPayResultCode;
import com.meizu.flyme.indpay.process.pay.type.IndPayType;
import com.meizu.flyme.indpay.secure.KeyManager;
import com.meizu.flyme.indpay.storage.ServerDeviceInfo;
import com.meizu.flyme.indpay.storage.StorageManager;
import com.meizu.pay.channel.thirdparty.IPayProcess;
import com.meizu.pay.channel.thirdparty.IPayProcessControl;
import com.meizu.pay.channel.thirdparty.PayInfo;
import com.meizu.pay.channel.thirdparty.ThirdPartyBaseClient;
import com.meizu.pay.channel.thirdparty.ThirdPartyPayFactory;
import com.meizu.pay.channel.thirdparty.ThirdPartyType;
import com.meizu.pay.channel.thirdparty.weixin.tencent.LocalTencentWXComponent;

public class BaseIndPayController implements IIndPayController {

    /**
     * Application context derived from the constructor argument; null when the constructor
     * received null.
     */
    private Context mAppContext;

    /**
     * Passed unchanged to every request manager this controller creates.
     */
    private IRequestBuilderFactory mRequestBuilderFactory;

    /**
     * 生成订单
     */
    private OrderInfo mOrderInfo;

    public BaseIndPayController(Context context, IRequestBuilderFactory requestBuilderFactory) {
        if (context != null) {
            // Keeping only the application context means the controller does not hold on to the
            // caller's Activity.
            mAppContext = context.getApplicationContext();
        }

        mRequestBuilderFactory = requestBuilderFactory;
    }

    @Override
    public String getTicket() {
        // Reads the locally stored ticket; check_order sends it through this method, and
        // ConfirmProcess reads the same storage directly.
        return StorageManager.getTicket(mAppContext);
    }

    @Override
    public IProcessController pay(String prepayOrder, IPayListener payListener) {
        // Invalid arguments return null without calling any listener, so callers must null-check
        // the returned handle.
        if (TextUtils.isEmpty(prepayOrder) || payListener == null) {
            Loger.e("IIndPayController.pay()： ！！！业务传递的参数包含空内容！！！");
            return null;
        }

        // 读取不到设备信息时直接回调错误
        DeviceInfoHelper.DeviceInfoData deviceInfoData = DeviceInfoHelper.getDeviceInfoData(mAppContext);
        // Device identifiers are checked before any request is made. If IMEI, serial or MAC is
        // empty, the listener gets RESULT_CODE_READ_DEVICE_INFO_ERROR synchronously and no process
        // is created.
        if (deviceInfoData == null) {
            payListener.onError(IndPayResultCode.RESULT_CODE_READ_DEVICE_INFO_ERROR,
                    mAppContext.getString(R.string.ind_pay_get_device_info_error_tip));
            return null;
        }

        // pay() starts the first request before the handle is returned to the caller.
        IndPayProcess indPayProcess = new IndPayProcess(prepayOrder, payListener);
        indPayProcess.pay();
        return indPayProcess;
    }

    @Override
    public IProcessController confirm(Activity payPage, String payType, IConfirmListener confirmListener) {
        // Same rule as pay: bad arguments return null and no listener is called.
        if (payPage == null || TextUtils.isEmpty(payType) || confirmListener == null) {
            Loger.e("IIndPayController.confirm()： ！！！业务传递的参数包含空内容！！！");
            return null;
        }

        // confirm takes no order argument; it relies on mOrderInfo left by an earlier successful
        // pay on this controller.
        ConfirmProcess confirmProcess = new ConfirmProcess(payPage, payType, confirmListener);
        confirmProcess.confirm();
        return confirmProcess;
    }

    /**
     * One prepay attempt: optional device registration, then check_order. Both request handles are
     * kept so that cancel can stop them.
     */
    private class IndPayProcess implements IProcessController {

        private String mPrepayOrder;

        private IPayListener mPayListener;

        private IPayRequest mInitSignKeyRequest;

        private IPayRequest mCheckOrderRequest;

        /**
         * Set only by cancel() and exposed through isCanceled.
         */
        private boolean mIsCanceled;

        public IndPayProcess(String prepayOrder, IPayListener payListener) {
            mIsCanceled = false;

            mPrepayOrder = prepayOrder;
            mPayListener = payListener;
        }

        /**
         * Registration runs only when no server device info is stored; if it is present, the flow
         * goes straight to check_order.
         */
        public void pay() {
            // 检测是否有初始化服务端设备信息，如果有就直接执行下一步，否则执行初始化服务端设备信息
            if (StorageManager.getServerDeviceInfo(mAppContext) == null) {
                register();
            } else {
                doCheckOrder();
            }
        }

        private void register() {
            // 发起一个获取服务端设备信息"init_sign_key"请求（并保存网络请求结果到本地）
            SecureRequestManager manager = new SecureRequestManager(mAppContext, mRequestBuilderFactory);
            // The handle is kept for cancel. Registration can run a second time within one process
            // when check_order reports an invalid device.
            mInitSignKeyRequest = manager.initSignKey(new IndPayResponseListener<SecureInfo>() {
                @Override
                public void onIndPayResponse(SecureInfo response) {
                    // 保存服务端设备信息
                    ServerDeviceInfo serverDeviceInfo = new ServerDeviceInfo(
                            response.device_id, KeyManager.clientKey(mAppContext), response.device_key);
                    // Pairs the server's device id and key with the local client key. It must be
                    // saved before doCheckOrder, which reads it back from storage.
                    StorageManager.saveServerDeviceInfo(mAppContext, serverDeviceInfo);
                    doCheckOrder();
                    Loger.trace("init server device info success!");
                }

                @Override
                public void onError(IPayResponseError error) {
                    // Registration failures pass the server business code straight through,
                    // whereas check_order maps them to RESULT_CODE_UNKNOWN_ERROR.
                    mPayListener.onError(error.getBusinessCode(), error.getShowMessage(mAppContext));
                }
            });
        }

        private void doCheckOrder() {
            // Read from storage rather than passed in, so it reflects whatever register has just
            // saved.
            ServerDeviceInfo serverDeviceInfo = StorageManager.getServerDeviceInfo(mAppContext);
            // 发起一个"check_order"请求
            IndPayRequestManager manager = new IndPayRequestManager(mAppContext, mRequestBuilderFactory);
            // A still-pending earlier check_order is cancelled before its handle is replaced, so
            // at most one is tracked.
            if (mCheckOrderRequest != null && !mCheckOrderRequest.isCanceled()) {
                mCheckOrderRequest.cancel();
            }

            mCheckOrderRequest = manager.checkOrder(mPrepayOrder, serverDeviceInfo, getTicket(),
                    new IndPayResponseListener<OrderInfo>() {
                        @Override
                        public void onIndPayResponse(OrderInfo response) {
                            // Stored on the controller rather than on the process, so a later
                            // confirm can use its trade_no; a new pay overwrites it.
                            mOrderInfo = response;
                            mPayListener.onResult(response.toDisplsyOrder());
                        }

                        @Override
                        public void onError(IPayResponseError error) {
                            // 21001 设备失效。重新初始化服务端设备信息
                            if (error.getBusinessCode() == IndPayServerConstants.SERVER_CODE_INVALIDATE_SERVER_DEVICE_INFO) {
                                // Code 21001: registering again replaces the stored device info
                                // and, on success, repeats check_order.
                                register();
                            } else {
                                // Every other check_order failure is reported as
                                // RESULT_CODE_UNKNOWN_ERROR with the server's display message.
                                mPayListener.onError(
                                        IndPayResultCode.RESULT_CODE_UNKNOWN_ERROR, error.getShowMessage(mAppContext));
                            }
                        }
                    });
        }

        @Override
        public void cancel() {
            // Pending requests are cancelled, and the listener's onCancel is then called even when
            // nothing was in flight.
            if (mInitSignKeyRequest != null && !mInitSignKeyRequest.isCanceled()) {
                mInitSignKeyRequest.cancel();
            }

            if (mCheckOrderRequest != null && !mCheckOrderRequest.isCanceled()) {
                mCheckOrderRequest.cancel();
            }

            mPayListener.onCancel();
            mIsCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mIsCanceled;
        }
    }

    /**
     * One confirm attempt: the server pay request and, on success, the third-party payment
     * launched from the given Activity.
     */
    private class ConfirmProcess implements IProcessController {

        private Activity mActivity;

        private String mPayType;

        private IConfirmListener mConfirmListener;

        private IPayRequest mPayRequest;

        private boolean mIsCanceled;

        public ConfirmProcess(
                Activity activity,
                String payType,
                IConfirmListener confirmListener) {
            mIsCanceled = false;

            mActivity = activity;
            mPayType = payType;
            mConfirmListener = confirmListener;
        }

        /**
         * Fails synchronously with RESULT_CODE_INVOKE_ERROR when no successful pay has set
         * mOrderInfo on this controller.
         */
        public void confirm() {
            // 发起一个"pay"请求
            if (mOrderInfo == null) {
                mConfirmListener.onError(IndPayResultCode.RESULT_CODE_INVOKE_ERROR,
                        "订单信息为空，IIndPayController.pay()调用成功后才可调用IIndPayController.confirm()");
                return;
            }

            IndPayRequestManager manager = new IndPayRequestManager(mAppContext, mRequestBuilderFactory);
            // Sends the trade number from check_order, the chosen pay type and the stored ticket.
            // The handle is kept for cancel.
            mPayRequest = manager.pay(mOrderInfo.trade_no, mPayType,
                    StorageManager.getTicket(mAppContext), new IndPayResponseListener<IndPayInfo>() {
                        @Override
                        public void onIndPayResponse(IndPayInfo response) {
                            Loger.trace("order confirm success, start invoke third party pay!");
                            doThirdPartyPay(response);
                        }

                        @Override
                        public void onError(IPayResponseError error) {
                            int resultCode = IndPayResultCode.RESULT_CODE_UNKNOWN_ERROR;
                            // 21001 设备失效。清除本地失效的设备信息
                            if (error.getBusinessCode() == IndPayServerConstants.SERVER_CODE_INVALIDATE_SERVER_DEVICE_INFO) {
                                // Code 21001 clears the stored device info, so the next pay()
                                // takes the register path, and is reported as
                                // RESULT_CODE_SERVER_DEVICE_INFO_ERROR; any other code becomes
                                // RESULT_CODE_UNKNOWN_ERROR.
                                StorageManager.clearServerDeviceInfo(mAppContext);
                                resultCode = IndPayResultCode.RESULT_CODE_SERVER_DEVICE_INFO_ERROR;
                            }
                            mConfirmListener.onError(resultCode, error.getShowMessage(mAppContext));
                        }
                    });
        }

        private void doThirdPartyPay(IndPayInfo response) {
            // A main-looper handler is given to the third-party client, whichever thread delivered
            // this response.
            Handler handler = new Handler(Looper.getMainLooper());
            // 根据pay_channel获取具体的IndPayType类型
            IndPayType thirdPartyType = null;
            // The server's pay_channel string is compared with each IndPayType channel id in
            // decimal form, and the first match wins. For example, an id of 3 matches "3" but not
            // "03".
            for (IndPayType payType : IndPayType.values()) {
                if (String.valueOf(payType.getChannelId()).equals(response.pay_channel)) {
                    thirdPartyType = payType;
                    break;
                }
            }

            // An unrecognised channel ends the flow with RESULT_CODE_UNKNOWN_ERROR before any
            // third-party client is created.
            if (thirdPartyType == null) {
                mConfirmListener.onError(IndPayResultCode.RESULT_CODE_UNKNOWN_ERROR,
                        mActivity.getString(R.string.ind_pay_unknown_server_error));
                return;
            }

            LocalTencentWXComponent localTencentWXComponent = new LocalTencentWXComponent(mActivity);
            // Only the NOWPAY_WX type is checked for the installed Weixin app. If the app is
            // missing, the caller gets RESULT_CODE_WX_UNINSTALL_ERROR instead of a launch attempt.
            if (thirdPartyType.getThirdPartyType().equals(ThirdPartyType.NOWPAY_WX)
                    && !localTencentWXComponent.isWeixinInstalled()) {
                mConfirmListener.onError(IndPayResultCode.RESULT_CODE_WX_UNINSTALL_ERROR,
                        mActivity.getString(R.string.ind_pay_wx_uninstall_error_tip));
                return;
            }

            // The three result callbacks map directly onto the confirm listener. The progress
            // callbacks are empty, so start, progress and finish events are ignored.
            ThirdPartyBaseClient thirdPartyPayInstance = ThirdPartyPayFactory.getInstance(mActivity, handler,
                    thirdPartyType.getThirdPartyType(), new ThirdPartyBaseClient.IPayResultListener() {
                        @Override
                        public void onSuccess(ThirdPartyType type, PayInfo payInfo, double amount) {
                            // 成功
                            mConfirmListener.onSuccess();
                        }

                        @Override
                        public void onError(ThirdPartyType type, PayInfo payInfo, String errorMessage, double amount) {
                            // 失败
                            mConfirmListener.onError(IndPayResultCode.RESULT_CODE_UNKNOWN_ERROR, errorMessage);
                        }

                        @Override
                        public void onCanceled(ThirdPartyType type, PayInfo payInfo, double amount) {
                            // 取消
                            mConfirmListener.onCancel();
                        }
                    }, new IPayProcess() {
                        @Override
                        public void onStart(IPayProcessControl control, boolean started) {

                        }

                        @Override
                        public void onProcessing(String message) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });

            PayInfo payInfo = new PayInfo();
            // The client receives the type name and the server's third_pay_credentials as the
            // query, and the amount passed is 0.0.
            payInfo.paymentType = thirdPartyType.getThirdPartyType().getTypeName();
            payInfo.query = response.third_pay_credentials;
            thirdPartyPayInstance.pay(payInfo, 0.0);
        }

        @Override
        public void cancel() {
            // Only the server pay request is cancelled here; a third-party payment that has
            // already launched is not stopped, yet onCancel is still reported.
            if (mPayRequest != null && !mPayRequest.isCanceled()) {
                mPayRequest.cancel();
            }

            mConfirmListener.onCancel();
            mIsCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mIsCanceled;
        }
    }
}
