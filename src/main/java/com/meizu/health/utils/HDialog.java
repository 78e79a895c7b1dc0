/*
 * Shows a two-button prompt dialog built from a custom layout and routes button taps and the Back
 * key to a PromptDialogListener. Creating an HDialog shows it immediately and records it in a
 * static field, so the static isShow and canclePromptDialog act on the most recently created
 * dialog. onCreate fills in the title, content and button labels from the constructor arguments
 * and hides any that are empty.
 */
package com.meizu.health.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.jaltador.small.R;

public class HDialog extends AlertDialog implements View.OnClickListener{

    private PromptDialogListener listener;

    private CharSequence titile;
    private CharSequence content;
    private String sureBtnName;
    private String cancelBtnName;

    private TextView tv_title;
    private TextView tv_content;
    private Button btn_sure;
    private Button btn_cancel;
    private View v_btn_divider;

    private boolean isSubmitAlignRight = true;
    public static final int RES_NONE_STRING = -1;

    /**
     * The fields are assigned before show() because show() runs onCreate, which reads them;
     * instance is set only afterwards.
     */
    public HDialog(Context context, CharSequence titile, CharSequence content,
                   String sureBtnName, String cancelBtnName, PromptDialogListener listener) {
        super(context);
        this.titile = titile;
        this.content = content;
        this.sureBtnName = sureBtnName;
        this.cancelBtnName = cancelBtnName;
        this.listener = listener;
        show();
        instance = this;
    }

    /**
     * Refers only to the last dialog created; an earlier one that is still showing can no longer
     * be reached from the static methods.
     */
    private static HDialog instance;


    public static boolean isShow(){
        return instance == null ? false : instance.isShowing();
    }

    /**
     * Notifies onCancel before dismissing, then clears instance; does nothing when no dialog is
     * showing.
     */
    public static void canclePromptDialog() {
        if (instance != null && isShow()) {
            if (instance.listener != null) {
                instance.listener.onCancel();
            }
            instance.dismiss();
            instance = null;
        }
    }

    public static void createPromptDialog(Context context, CharSequence titile, CharSequence content,
                                          String sureBtnName, String cancelBtnName, PromptDialogListener listener) {
        new HDialog(context, titile, content, sureBtnName, cancelBtnName, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before the content view is set, so this call comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Outside taps are blocked so the dialog cannot close without the listener being told.
        setCanceledOnTouchOutside(false);
        getWindow().setDimAmount(0.2f);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_custom, null, false);
        setContentView(view);

        tv_title = (TextView) findViewById(R.id.title);
        tv_content = (TextView) findViewById(R.id.content);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        v_btn_divider = findViewById(R.id.btn_divider);

        if (!TextUtils.isEmpty(titile)) {
            tv_title.setText(titile);
        } else {
            tv_title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content)) {
            tv_content.setText(content);
        } else {
            tv_content.setVisibility(View.GONE);
        }

        // The divider between the buttons is hidden whenever either button is hidden.
        if (!TextUtils.isEmpty(sureBtnName)) {
            btn_sure.setText(sureBtnName);
        } else {
            btn_sure.setVisibility(View.GONE);
            if (v_btn_divider != null)v_btn_divider.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cancelBtnName)) {
            btn_cancel.setText(cancelBtnName);
        } else {
            btn_cancel.setVisibility(View.GONE);
            if(v_btn_divider != null)v_btn_divider.setVisibility(View.GONE);
        }

        btn_cancel.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
    }

    /**
     * isSubmitAlignRight is never changed in this class, so the cancel button maps to onCancel and
     * the sure button to onSure.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btn_cancel) {
            if (listener != null) {
                if (isSubmitAlignRight) {
                    listener.onCancel();
                } else {
                    listener.onSure();
                }
            }
            dismiss();
        } else if (v.getId() == R.id.btn_sure) {
            if (listener != null) {
                if (isSubmitAlignRight) {
                    listener.onSure();
                } else {
                    listener.onCancel();
                }
            }
        }
    }


    private boolean hasOnKeyDown;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rt;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hasOnKeyDown = true;
            rt = true;
        } else {
            rt = super.onKeyDown(keyCode, event);
        }
        return rt;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean rt;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A Back key-up with no matching key-down seen by this dialog, such as a press that
            // began before the dialog appeared, is passed on instead of cancelling.
            if (hasOnKeyDown) {
                hasOnKeyDown = false;
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                rt = true;
            } else {
                hasOnKeyDown = false;
                rt = super.onKeyUp(keyCode, event);
            }
        } else {
            hasOnKeyDown = false;
            rt = super.onKeyUp(keyCode, event);
        }
        return rt;
    }

    public interface PromptDialogListener {
        public void onSure();

        public void onCancel();
    }
}
