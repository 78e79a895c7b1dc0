/*
 * Gives the web page dialogs, toasts and a loading indicator, and delegates the UI to an
 * InteractListener. When no listener has been set, an empty InteractListenerAdapter subclass is
 * used. showDialog stores the page's callback in a shared field and wraps it in an
 * H5DialogCallback. Each button event adds a code to the params and returns them to the page: 1
 * for OK, 0 for cancel or dismiss, 2 for neutral. mIsOnlyDismiss keeps a dismiss that follows a
 * button press from being reported as well.
 */
package com.meizu.hybrid.handler;

import android.content.Context;

import com.google.gson.JsonObject;
import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.interact.InteractListenerAdapter;
import com.meizu.hybrid.method.CallBack;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.HandlerMethodInfo;
import com.meizu.hybrid.method.Parameter;
import com.meizu.hybrid.utils.LogUtils;

public class InteractHandler extends BaseUrlHandler {

    private static final String TAG = InteractHandler.class.getSimpleName();
    /**
     * JSON key under which the page reads the button result; e.g. OK adds "code": 1 to the params.
     */
    private static final String DIALOG_CALLBACK_KEY = "code";
    private static final int CANCEL_DISMISS_CALLBACK_CODE = 0;
    private static final int OK_CALLBACK_CODE = 1;
    private static final int NEUTRAL_CALLBACK_CODE = 2;

    private InteractListener mInteractListener;
    /**
     * Only the latest showDialog callback is kept, and all dialog wrappers read this field, so a
     * dialog still open when a newer one is shown reports to the newer caller.
     */
    private HandlerMethodInfo.InvokeWebCallback mInvokeWebCallback;
    /**
     * A button event sets it false so the dismiss that follows is skipped, and each dismiss sets
     * it back to true.
     */
    private boolean mIsOnlyDismiss = true;

    @Override
    public String getHandlerKey() {
        return Hybrid.INTERACT_HANDLER_KEY;
    }


    /**
     * 展示对话框
     */
    @HandlerMethod
    public synchronized void showDialog(@Parameter("title") String title, @Parameter("dialogMsg") String message, @Parameter("okText") String okText, @Parameter("cancelText") String cancelText, @Parameter("neutralText") String neutralText, @CallBack HandlerMethodInfo.InvokeWebCallback callback) {

        mInvokeWebCallback = callback;
        checkInteractListener();
        mInteractListener.showDialog(mActivity, new H5DialogCallback() {
            @Override
            public void onOk(JsonObject params) {
                mIsOnlyDismiss = false;
                doOKCallback(params);
            }

            @Override
            public void onCancel(JsonObject params) {
                mIsOnlyDismiss = false;
                doCancelCallback(params);
            }

            @Override
            public void onDismiss(JsonObject params) {
                // 某种情况下会即触发 dismiss 事件，又触发 onClick 事件，此时忽略 dismiss 事件即可
                if (mIsOnlyDismiss) {
                    doDismissCallback(params);
                }
                // Reset even when the dismiss was skipped, so the next lone dismiss is reported.
                // This relies on the button event arriving before its dismiss, e.g. OK then
                // dismiss sends only code 1.
                mIsOnlyDismiss = true;

            }

            @Override
            public void onNeutral(JsonObject params) {
                mIsOnlyDismiss = false;
                doNeutralCallback(params);
            }
        }, title, message, okText, cancelText, neutralText);
        LogUtils.d(TAG, "dialog msg: title = " + title + ", message = " + message + ", okText = " + okText + ", cancelText = " + cancelText + ", neutralText = " + neutralText);
    }


    /**
     * 展示toast
     */
    @HandlerMethod
    public void toast(@Parameter("toastMsg") String msg) {
        checkInteractListener();
        mInteractListener.toast(mActivity, msg);
        LogUtils.d(TAG, msg);
    }

    /**
     * 开始 loading
     */
    @HandlerMethod
    public void startLoading(@Parameter("loadingMsg") String msg) {
        checkInteractListener();
        mInteractListener.startLoading(mActivity, msg);
        LogUtils.d(TAG, msg);
    }

    /**
     * 结束 loading
     */
    @HandlerMethod
    public void stopLoading() {
        checkInteractListener();
        mInteractListener.stopLoading(mActivity);
    }

    private void doCancelCallback(JsonObject params) {
        if (mInvokeWebCallback != null) {

            // A null params is replaced so the code is still delivered; otherwise the listener's
            // own object is changed in place by addProperty.
            if (params == null) {
                params = new JsonObject();
            }
            // Cancel and dismiss both report 0, so the page sees the same result for either.
            params.addProperty(DIALOG_CALLBACK_KEY, CANCEL_DISMISS_CALLBACK_CODE);
            mInvokeWebCallback.onResult(params);
            LogUtils.d(TAG, "cancelCallback: " + CANCEL_DISMISS_CALLBACK_CODE);
        } else {
            LogUtils.e(TAG, "mInvokeWebCallback can not be null");
        }
    }

    private void doNeutralCallback(JsonObject params) {
        if (mInvokeWebCallback != null) {
            if (params == null) {
                params = new JsonObject();
            }
            params.addProperty(DIALOG_CALLBACK_KEY, NEUTRAL_CALLBACK_CODE);
            mInvokeWebCallback.onResult(params);
            LogUtils.d(TAG, "dismissCallback: " + NEUTRAL_CALLBACK_CODE);
        } else {
            LogUtils.e(TAG, "mInvokeWebCallback can not be null");
        }
    }

    private void doOKCallback(JsonObject params) {
        if (mInvokeWebCallback != null) {
            if (params == null) {
                params = new JsonObject();
            }
            params.addProperty(DIALOG_CALLBACK_KEY, OK_CALLBACK_CODE);
            mInvokeWebCallback.onResult(params);
            LogUtils.d(TAG, "okCallback: " + OK_CALLBACK_CODE);
        } else {
            LogUtils.e(TAG, "mInvokeWebCallback can not be null");
        }
    }

    private void doDismissCallback(JsonObject params) {
        if (mInvokeWebCallback != null) {
            if (params == null) {
                params = new JsonObject();
            }
            params.addProperty(DIALOG_CALLBACK_KEY, CANCEL_DISMISS_CALLBACK_CODE);
            mInvokeWebCallback.onResult(params);
            LogUtils.d(TAG, "dismissCallback: " + CANCEL_DISMISS_CALLBACK_CODE);
        } else {
            LogUtils.e(TAG, "mInvokeWebCallback can not be null");
        }
    }

    /**
     * Runs at the start of each public action so mInteractListener is non-null before use; the
     * default instance is created once and then kept.
     */
    private void checkInteractListener() {
        if (mInteractListener == null) {
            mInteractListener = new InteractListenerAdapter() {
                // 提供默认实现
            };
        }
    }

    /**
     * Passing null makes the next action install the default adapter again.
     */
    public void setInteractListener(InteractListener interactListener) {
        mInteractListener = interactListener;
    }

    /**
     * The listener must call one of these on a user action, passing any extra JSON fields or null;
     * showDialog supplies the implementation.
     */
    public interface H5DialogCallback {
        void onOk(JsonObject params);

        void onCancel(JsonObject params);

        void onDismiss(JsonObject params);

        void onNeutral(JsonObject params);
    }

    public interface InteractListener {
        void showDialog(Context context, H5DialogCallback callback, String title, String message, String okText, String cancelText, String neutralText);

        InteractListenerAdapter.OnDialogClickListener getOnDialogClickListener();

        void toast(Context context, String message);

        void startLoading(Context context, String message);

        void stopLoading(Context context);
    }
}
