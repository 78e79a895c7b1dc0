/*
 * Builds one pay request from an OutTradeOrderInfo and hands it to the pay service through
 * BaseController. Each of the three outcomes is mapped onto the single PayListener call. Success
 * gives code 0 and no message. A service error gives its code passed through
 * PayResultCode.fixCode, with its message. Failing to reach the service gives
 * CODE_ERROR_SERVICE_EXCEPTION with a fixed message. Because releaseInfo drops the listener, it is
 * called at most once per controller.
 */
package com.meizu.account.pay;

import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_FLYME_ACCOUNT;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_FLYME_PWD;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_KEY_EXT_ORDER_INFO;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_PACKAGE_NAME;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_SHOW_ORDER_AMOUNT;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_SHOW_ORDER_TITLE;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.account.pay.service.IMzSystemPayResponse;
import com.meizu.account.pay.service.IMzSystemPayService;

/**
 * Pays an order of the app's server through the system pay service (its default pay flow), with
 * the Flyme account to pay from when one is given. Every outcome reaches the listener as
 * onPayResult(code, orderInfo, message), with code 0 on success.
 */
public class SystemPayController extends BaseController {
    private OutTradeOrderInfo mOrderInfo;
    private PayListener mListener;
    private String mAccount;
    private String mPassword;

    /**
     * @throws IllegalArgumentException when the order (or its order string) or the listener is
     * missing.
     */
    public SystemPayController(Activity activity, OutTradeOrderInfo orderInfo, PayListener listener,
            String account, String password) {
        super(activity);
        mOrderInfo = orderInfo;
        mListener = listener;
        mAccount = account;
        mPassword = password;

        // Title and amount are not checked and may reach the request as null.
        if (mOrderInfo == null || TextUtils.isEmpty(mOrderInfo.getOrderInfo()) || mListener == null) {
            throw new IllegalArgumentException("Params cant be null!");
        }
    }

    @Override
    protected void onServiceResult(Bundle result) {
        // mListener is null once releaseInfo has run, so a call that comes after that reaches no
        // one.
        if (mListener != null) {
            mListener.onPayResult(PayResultCode.CODE_SUCCESS, mOrderInfo, null);
        }
    }

    @Override
    protected void onServiceError(int errorCode, String errorMessage) {
        Log.e("SystemPayController", "service error : " + errorMessage + " , " + errorCode);
        if (mListener != null) {
            // For example, service code 2 reaches the listener as 2, while 0 or 7 reach it as 99.
            mListener.onPayResult(PayResultCode.fixCode(errorCode), mOrderInfo, errorMessage);
        }
    }

    @Override
    protected void onServiceException() {
        if (mListener != null) {
            mListener.onPayResult(PayResultCode.CODE_ERROR_SERVICE_EXCEPTION, mOrderInfo, "pay service exception.");
        }
    }

    @Override
    protected void onStartRequest(IMzSystemPayService service, IMzSystemPayResponse responseHandler)
            throws RemoteException {
        Bundle requestData = new Bundle();
        // The calling app's package name goes into every request, next to the order string and the
        // title and amount that are shown.
        requestData.putString(REQUEST_PACKAGE_NAME, mActivity.getPackageName());
        requestData.putString(REQUEST_KEY_EXT_ORDER_INFO, mOrderInfo.getOrderInfo());
        requestData.putString(REQUEST_SHOW_ORDER_TITLE, mOrderInfo.getTitle());
        requestData.putString(REQUEST_SHOW_ORDER_AMOUNT, mOrderInfo.getAmount());
        // The account and password are sent together and only when an account is given: an empty
        // account sends neither, and a password given without an account is dropped.
        if (!TextUtils.isEmpty(mAccount)) {
            requestData.putString(REQUEST_FLYME_ACCOUNT, mAccount);
            requestData.putString(REQUEST_FLYME_PWD, mPassword);
        }
        // A RemoteException thrown here goes up to BaseController, which reports it as a service
        // exception.
        service.pay(requestData, responseHandler);
    }

    @Override
    protected void releaseInfo() {
        // Unbinds first, then drops the listener. BaseController calls this after the outcome
        // callback, so the listener has already been told.
        super.releaseInfo();
        mListener = null;
    }
}
