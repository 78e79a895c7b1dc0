/*
 * A modal dialog with an optional title, a prefilled text field and up to two buttons, which
 * reports the typed text or a cancel through EditDialogListener. The constructor stores its
 * arguments and shows the dialog at once, and onCreate, which runs during that show, inflates the
 * layout and applies them. The static instance field holds the most recently constructed dialog,
 * so isShow and canclePromptDialog can reach it without a reference. The Back key works in two
 * steps: onKeyDown marks the press, and onKeyUp fires onCancel and dismisses only when that mark
 * is set.
 */
package com.meizu.health.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.health.R;

/**
 * 提示的Dialog
 */
public class HEditDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Sentinel passed to getString to mean "no string resource"; getString returns null for it
     * without a lookup.
     */
    public static final int RES_NONE_STRING = -1;

    /**
     * Shared by every dialog of this class; constructing a new dialog overwrites it, so
     * canclePromptDialog then reaches only the newest one.
     */
    private static HEditDialog instance;
    private CharSequence titile;
    private CharSequence content;
    private String sureBtnName;
    private String cancelBtnName;
    private EditText edit_content;
    private TextView tv_title;
    private Button btn_cancel;
    private Button btn_sure;
    private EditDialogListener listener;
    private View v_btn_divider;
    /**
     * Set by a Back key-down and cleared by any key-up, so a Back release whose press did not
     * reach this dialog does not cancel it.
     */
    private boolean hasOnKeyDown;

    public interface EditDialogListener {
        public void onSure(String content);
        public void onCancel();
    }

    /**
     * When true, the sure button reports onSure and the cancel button reports onCancel; when
     * false, the two callbacks are swapped.
     */
    private boolean isSubmitAlignRight = true;


    public HEditDialog(Context context, CharSequence title, CharSequence content, String sureBtnName, String cancelBtnName,
                       EditDialogListener listener) {
        super(context);
        this.titile = title;
        this.content = content;
        this.sureBtnName = sureBtnName;
        this.cancelBtnName = cancelBtnName;
        this.listener = listener;

        // The fields must be assigned before show(), because showing runs onCreate, which reads
        // them; instance is assigned only after show() returns.
        show();
        instance = this;
    }

    /**
     * Returns false when no dialog has been constructed or the last one was cleared by
     * canclePromptDialog.
     */
    public static boolean isShow() {
        return instance == null ? false : instance.isShowing();
    }

    /**
     * 取消提示框
     */
    public static void canclePromptDialog() {
        // The listener is told onCancel before the dialog is dismissed, and instance is then
        // cleared, so a second call does nothing.
        if (instance != null && HEditDialog.isShow()) {
            if (instance.listener != null) {
                instance.listener.onCancel();
            }
            instance.dismiss();
            instance = null;
        }
    }

    public static void createPromptDialog(Context context, CharSequence title, CharSequence content, String sureBtnName, String cancelBtnName,
                                          EditDialogListener listener) {

        new HEditDialog(context, title, content, sureBtnName, cancelBtnName, listener);
    }

    /**
     * Returns null both for RES_NONE_STRING and when the resource lookup throws, for example for
     * an unknown id.
     */
    private static String getString(Context context, int res) {
        String s = null;
        if (res != RES_NONE_STRING) {
            try {
                s = context.getResources().getString(res);
            } catch (Exception e) {
            }
        }
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps do not close the dialog, so it closes only through a button or the Back
        // key.
        setCanceledOnTouchOutside(false);
        // 背景view
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_edit, new LinearLayout(getContext()), false);
        setContentView(view);
        tv_title = (TextView) findViewById(R.id.title);
        edit_content = (EditText) findViewById(R.id.edit_content);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        v_btn_divider = findViewById(R.id.btn_divider);
        // titile
        if (!TextUtils.isEmpty(titile)) {
            tv_title.setText(titile);
        } else {
            tv_title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content)) {
            // Only a plain String is copied into the field; any other CharSequence, such as styled
            // text, leaves the field empty.
            if (content instanceof String) {
                edit_content.setText(content.toString());
            }
        }

        // btn
        if (!TextUtils.isEmpty(sureBtnName)) {
            btn_sure.setText(sureBtnName);
        } else {
            btn_sure.setVisibility(View.GONE);
            if (v_btn_divider != null) {
                v_btn_divider.setVisibility(View.GONE);
            }
        }
        // btn_cancel
        if (!TextUtils.isEmpty(cancelBtnName)) {
            btn_cancel.setText(cancelBtnName);
        } else {
            btn_cancel.setVisibility(View.GONE);
            if (v_btn_divider != null) {
                v_btn_divider.setVisibility(View.GONE);
            }
        }

        btn_cancel.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
    }

    // content的内容view
    private TextView getTextView(CharSequence content, int gravity) {
        TextView tv = new TextView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setText(content);
        tv.setGravity(gravity);

        getContext().getResources().getConfiguration();

        tv.setTextColor(Color.parseColor("#434343"));
        return tv;
    }

    @Override
    public void onClick(View v) {
        // The text is read after dismiss(); the views still exist at that point, so the typed
        // content is still available.
        dismiss();
        String msg = edit_content.getText().toString();
        if (v.getId() == R.id.btn_cancel) {

            if (listener != null) {
                if (isSubmitAlignRight) {

                    listener.onCancel();
                } else {
                    listener.onSure(msg);
                }
            }
            dismiss();
        } else if (v.getId() == R.id.btn_sure) {
            if (listener != null) {
                if (isSubmitAlignRight) {
                    listener.onSure(msg);
                } else {
                    listener.onCancel();
                }

            }
        }
    }

    /**
     * Back key-down is consumed without calling super, so Dialog's default cancel does not run
     * here; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hasOnKeyDown = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Fires onCancel and dismisses only when the matching key-down was seen; any other key-up
        // clears the mark and goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasOnKeyDown) {
            hasOnKeyDown = false;
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
            result = true;
        } else {
            hasOnKeyDown = false;
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }


}
