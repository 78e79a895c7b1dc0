/*
 * Gives default behaviour for the interaction listener: toasts, a single reusable loading dialog
 * and confirm dialogs for the H5 side. showDialog routes to the support or platform dialog path by
 * isShowV7Dialog, and both paths build the same HybridDialogBuilder chain. Each button or dismiss
 * event asks getOnDialogClickListener for a JSON result and passes it to the matching H5 callback
 * method. Subclasses supply results by overriding getOnDialogClickListener and may switch dialog
 * type through isShowV7Dialog.
 */
package com.meizu.hybrid.interact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.meizu.hybrid.handler.InteractHandler;
import com.meizu.hybrid.utils.LogUtils;

public abstract class InteractListenerAdapter implements InteractHandler.InteractListener {

    private static final String TAG = InteractListenerAdapter.class.getSimpleName();
    /**
     * Created on the first startLoading and reused by every later call, so it stays bound to the
     * first context passed in.
     */
    private ProgressDialog mProgressDialog;
    private ProgressBar mProgressBar;

    @Override
    public final void showDialog(Context context, InteractHandler.H5DialogCallback h5DialogCallback,
                                 String title, String message, String confirm, String cancel, String neutral) {
        // isShowV7Dialog returns true unless overridden, so the support dialog is the default.
        if (isShowV7Dialog()) {
            showV7Dialog(context, h5DialogCallback, title, message, confirm, cancel, neutral);
        } else {
            showAppDialog(context, h5DialogCallback, title, message, confirm, cancel, neutral);
        }

    }

    @Override
    public void toast(Context context, String msg) {
        // Empty or null messages are logged as an error and show no toast.
        if (!TextUtils.isEmpty(msg)) {
            LogUtils.d(TAG, msg);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            LogUtils.e(TAG, "msg is null");
        }
    }

    @Override
    public void startLoading(Context context, String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = LoadingViewHelper.getWaitDialog(context);
        }
        // Without a new message the dialog keeps the text from the previous call.
        if (!TextUtils.isEmpty(msg)) {
            mProgressDialog.setMessage(msg);
        }
        // Showing is skipped when the dialog is already visible, which avoids showing it twice,
        // and when the context is not an Activity or the activity is finishing.
        if (!mProgressDialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void stopLoading(Context context) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // cancel also dismisses the dialog; the check makes the call a no-op when nothing is
            // showing.
            mProgressDialog.cancel();
        }
    }

    protected AlertDialog showV7Dialog(Context context, final InteractHandler.H5DialogCallback h5DialogCallback,
                                       String title, String message, String confirm, String cancel, String neutral) {
        // A null or empty confirm, cancel or neutral text drops that button, per
        // HybridDialogBuilder. Since Android dismisses an AlertDialog after a button click, each
        // click reaches the callback twice: once through the button listener and once through
        // onDismiss.
        HybridDialogBuilder builder = HybridDialogBuilder.from(context)
                .setTitle(title)
                .setMessage(message)
                .setOkButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5DialogCallback.onOk(getOkResultForH5());
                    }
                })
                .setCancelButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5DialogCallback.onCancel(getCancelResultForH5());
                    }
                })
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        h5DialogCallback.onDismiss(getDismissResultForH5());
                    }
                })
                .setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5DialogCallback.onNeutral(getNeutralResultForH5());
                    }
                });
        // Returns null, and no callback ever fires, when the context is not an Activity or the
        // activity is finishing.
        return builder.showV7();
    }

    protected android.app.AlertDialog showAppDialog(Context context, final InteractHandler.H5DialogCallback h5DialogCallback,
                                                    String title, String message, String confirm, String cancel, String neutral) {

        HybridDialogBuilder builder = HybridDialogBuilder.from(context)
                .setTitle(title)
                .setMessage(message)
                .setOkButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5DialogCallback.onOk(getOkResultForH5());
                    }
                })
                .setCancelButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5DialogCallback.onCancel(getCancelResultForH5());
                    }
                })
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        h5DialogCallback.onDismiss(getDismissResultForH5());
                    }
                })
                .setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        h5DialogCallback.onNeutral(getNeutralResultForH5());
                    }
                });

        return builder.show();
    }

    protected boolean isShowV7Dialog() {
        return true;
    }

    @Override
    public OnDialogClickListener getOnDialogClickListener() {
        // The default returns whatever OnDialogClickListenerAdapter gives for each event, and a
        // new instance is made on every call.
        return new OnDialogClickListenerAdapter() {
        };
    }

    /**
     * getOnDialogClickListener is called twice here, once for the null check and once for the
     * result, so an override that builds a new object does so twice; a null listener yields a null
     * result for the callback.
     */
    private JsonObject getOkResultForH5() {
        JsonObject result = null;
        if (getOnDialogClickListener() != null) {
            result = getOnDialogClickListener().onOkClicked();
        }
        return result;
    }

    private JsonObject getCancelResultForH5() {
        JsonObject result = null;
        if (getOnDialogClickListener() != null) {
            result = getOnDialogClickListener().onCancelClicked();
        }
        return result;
    }

    private JsonObject getNeutralResultForH5() {
        JsonObject result = null;
        if (getOnDialogClickListener() != null) {
            result = getOnDialogClickListener().onNeutralClicked();
        }
        return result;
    }

    private JsonObject getDismissResultForH5() {
        JsonObject result = null;
        if (getOnDialogClickListener() != null) {
            result = getOnDialogClickListener().onDismiss();
        }
        return result;
    }

    /**
     * Each method returns the JSON handed to the H5 callback for one dialog event; null is passed
     * through unchanged.
     */
    public interface OnDialogClickListener {
        JsonObject onOkClicked();

        JsonObject onCancelClicked();

        JsonObject onNeutralClicked();

        JsonObject onDismiss();
    }
}
