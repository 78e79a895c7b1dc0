/*
 * Collects dialog settings through chained setters and turns them into either a platform or a
 * support AlertDialog. Each setter only stores a value; nothing reaches Android until create,
 * createV7, show or showV7 runs build or buildV7, which copy across just the fields that are set.
 * show and showV7 show the dialog only while the context is an Activity that is not finishing, and
 * return null otherwise. reset clears every setting but the context so one instance can be reused.
 */
package com.meizu.hybrid.interact;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

public class HybridDialogBuilder {

    private Context mContext;
    private String mTitle;
    private String mOkText;
    private String mCancelText;
    private String mNeutralText;
    private String mMessage;
    private int mIconId;
    private View mCustomView;
    private DialogInterface.OnClickListener mOnOkClickedListener;
    private DialogInterface.OnClickListener mOnCancelClickedListener;
    private DialogInterface.OnClickListener mOnNeutralClickedListener;
    private DialogInterface.OnDismissListener mDismissListener;
    
    /**
     * The context is fixed for the builder's life; reset keeps it.
     */
    private HybridDialogBuilder(Context context) {
        mContext = context;
    }

    public static HybridDialogBuilder from(Context context) {
        return new HybridDialogBuilder(context);
    }

    public HybridDialogBuilder setMessage(String message) {
        mMessage = message;
        return this;
    }

    public HybridDialogBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }
    
    public HybridDialogBuilder setIconId(int iconId) {
        mIconId = iconId;
        return this;
    }

    public HybridDialogBuilder setCustomView(View view) {
        mCustomView = view;
        return this;
    }
    
    /**
     * Text and listener are stored together; the button appears only when both are present, as
     * checked in build and buildV7.
     */
    public HybridDialogBuilder setOkButton(String text, DialogInterface.OnClickListener listener) {
        mOkText = text;
        mOnOkClickedListener = listener;
        return this;
    }
    
    public HybridDialogBuilder setCancelButton(String text, DialogInterface.OnClickListener listener) {
        mCancelText = text;
        mOnCancelClickedListener = listener;
        return this;
    }

    public HybridDialogBuilder setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
        return this;
    }

    public HybridDialogBuilder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        mNeutralText = text;
        mOnNeutralClickedListener = listener;
        return this;
    }

    public AlertDialog create() {
        return build().create();
    }

    public android.support.v7.app.AlertDialog createV7() {
        return buildV7().create();
    }
    
    /**
     * Returns null without creating anything when the context is not an Activity, such as an
     * application context, or when the activity is finishing, so callers must handle that null.
     */
    public AlertDialog show() {
        AlertDialog dialog = null;
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            dialog = create();
            dialog.show();
        }
        return dialog;
    }

    public android.support.v7.app.AlertDialog showV7() {
        android.support.v7.app.AlertDialog dialog = null;
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            dialog = createV7();
            dialog.show();
        }
        return dialog;
    }

    /**
     * The annotation covers setOnDismissListener on the platform builder, which Android added at
     * API level 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private AlertDialog.Builder build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        // Zero and negative ids mean no icon, so the -1 written by reset counts as unset.
        if (mIconId > 0) {
            builder.setIcon(mIconId);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }
        if (mCustomView != null) builder.setView(mCustomView);
        // A button with text but no listener, or a listener but empty text, is left out entirely.
        if (!TextUtils.isEmpty(mOkText) && mOnOkClickedListener != null) {
            builder.setPositiveButton(mOkText, mOnOkClickedListener);
        }
        if (!TextUtils.isEmpty(mCancelText) && mOnCancelClickedListener != null) {
            builder.setNegativeButton(mCancelText, mOnCancelClickedListener);
        }
        if (!TextUtils.isEmpty(mNeutralText) && mOnNeutralClickedListener != null) {
            builder.setNeutralButton(mNeutralText, mOnNeutralClickedListener);
        }
        if (mDismissListener != null) builder.setOnDismissListener(mDismissListener);
        
        // The dialog is made cancelable, so the back key closes it and the dismiss listener still
        // fires.
        builder.setCancelable(true);
        
        return builder;
    }

    /**
     * Mirrors build for the support AlertDialog, applying the same presence rules to each field.
     */
    private android.support.v7.app.AlertDialog.Builder buildV7() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (mIconId > 0) {
            builder.setIcon(mIconId);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }
        if (!TextUtils.isEmpty(mOkText) && mOnOkClickedListener != null) {
            builder.setPositiveButton(mOkText, mOnOkClickedListener);
        }
        if (!TextUtils.isEmpty(mCancelText) && mOnCancelClickedListener != null) {
            builder.setNegativeButton(mCancelText, mOnCancelClickedListener);
        }
        if (!TextUtils.isEmpty(mNeutralText) && mOnNeutralClickedListener != null) {
            builder.setNeutralButton(mNeutralText, mOnNeutralClickedListener);
        }
        if (mDismissListener != null) builder.setOnDismissListener(mDismissListener);
        
        builder.setCancelable(true);
        
        return builder;
    }

    /**
     * Empty strings count as unset because every build check uses TextUtils.isEmpty, so after
     * reset the next build yields a dialog with none of the earlier content.
     */
    public void reset() {
        mTitle = "";
        mMessage = "";
        mIconId = -1;
        mOkText = "";
        mCancelText = "";
        mNeutralText = "";
        mCustomView = null;
        mOnOkClickedListener = null;
        mOnCancelClickedListener = null;
        mOnNeutralClickedListener = null;
        mDismissListener = null;
    }
    
}
