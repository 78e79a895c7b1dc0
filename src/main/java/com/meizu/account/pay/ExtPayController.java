/*
 * Starts an external-order payment through the system pay service and reports the outcome to an
 * ExtPayListener. The constructor stores the order string and listener, then onStartRequest packs
 * them into a request Bundle for the service. The result, error and exception hooks each translate
 * into a single onPayResult call. releaseInfo drops the listener, after which those hooks only
 * log.
 */
package com.meizu.account.pay;

import static com.meizu.account.pay.service.SystemPayConstants.ACTION_EXT_PAY;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_KEY_ACTION;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_KEY_EXT_ORDER_INFO;
import static com.meizu.account.pay.service.SystemPayConstants.REQUEST_PACKAGE_NAME;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.account.pay.service.IMzSystemPayResponse;
import com.meizu.account.pay.service.IMzSystemPayService;

public class ExtPayController extends BaseController{
    private String mOrderInfo;
    private ExtPayListener mListener;

    /**
     * @param activity the activity which requested this PayController
     * @throws IllegalArgumentException : when orderInfo is null or empty , or
     * listener is null.
     * @param orderInfo
     * @param listener
     */
    public ExtPayController(Activity activity , String orderInfo , ExtPayListener listener){
        // Java requires super first, so both fields are assigned before validation; an invalid
        // call still throws before any request starts.
        super(activity);
        mOrderInfo = orderInfo;
        mListener = listener;

        // Rejects both null and "" order info, as well as a null listener.
        if(TextUtils.isEmpty(mOrderInfo) || mListener == null){
            throw new IllegalArgumentException("Params cant be null!");
        }
    }

    @Override
    protected void onServiceResult(Bundle payResultData) {
        Log.e("SystemPayController" , "service pay success !");
        if(mListener != null){
            // Success is reported as code 0 with the original order string and no message; the
            // payResultData bundle is not read.
            mListener.onPayResult(0, mOrderInfo , null);
        } else {
            Log.e("SystemPayController" , "onServiceResult while no listener!");
        }
    }

    @Override
    protected void onServiceError(int errorCode, String errorMessage) {
        Log.e("SystemPayController" , "service error : "+errorMessage +" , " +errorCode);
        if(mListener != null){
            // The service error code is passed through PayResultCode.fixCode before reaching the
            // listener, while the message goes through unchanged.
            mListener.onPayResult(PayResultCode.fixCode(errorCode), mOrderInfo , errorMessage);
        } else {
            Log.e("SystemPayController" , "onServiceError while no listener!");
        }
    }

    @Override
    protected void onServiceException() {
        Log.e("SystemPayController" , "service exception.");
        if(mListener != null){
            // Exception path reports the fixed code 100 with a constant message.
            mListener.onPayResult(100, mOrderInfo , "pay service exception.");
        } else {
            Log.e("SystemPayController" , "onServiceException while no listener!");
        }
    }

    @Override
    protected void onStartRequest(IMzSystemPayService service, IMzSystemPayResponse responseHandler)
            throws RemoteException
    {
        // The request carries three keys from SystemPayConstants: the calling app's package, the
        // ext_pay action and the order string. A RemoteException from pay propagates to the
        // caller.
        String packageName = mActivity.getPackageName();
        Bundle requestData = new Bundle();
        requestData.putString(REQUEST_PACKAGE_NAME, packageName);
        requestData.putString(REQUEST_KEY_ACTION , ACTION_EXT_PAY);
        requestData.putString(REQUEST_KEY_EXT_ORDER_INFO, mOrderInfo);
        service.pay(requestData , responseHandler);
    }

    @Override
    protected void releaseInfo() {
        super.releaseInfo();
        // With the listener cleared, any later callback takes the null branch and only logs.
        mListener = null;
    }
}
