/*
 * Keeps one app-wide progress dialog in a static field, for work whose real progress cannot be
 * tracked. Each showProgress overload resolves its message and calls createDialog. createDialog
 * builds and shows the dialog on the Activity's UI thread only when none exists yet.
 * cancelProgress posts to the main looper to cancel the dialog and clear the field, so a later
 * show can build a fresh one. The cancel button and the back key both notify the shared static
 * listener before calling cancelProgress.
 */
package com.meizu.health.widget.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.health.R;

/**
 * 伪进度条。主要适用于需要进度条功能,却无法监控任务本身进度的地方。
 */
public class HProgress extends Dialog implements OnClickListener{
	/**
	 * Static and overwritten on every createDialog call, even when an existing dialog is kept, so
	 * the latest caller's listener is the one notified.
	 */
	private static HProgressListener listener;

	private static HProgress progressDialog = null;
	
	public HProgress(Context context) {
		super(context);
	}

	public HProgress(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * A non-Activity or null context shows nothing. Because creation goes through runOnUiThread, a
	 * call from a background thread can return null before the dialog exists.
	 */
	private static HProgress createDialog(Context context,final String msg, HProgressListener listener) {
			HProgress.listener = listener;
			if (context != null && context instanceof Activity ) {
				Activity ct = (Activity)context;
				if(ct != null){
					ct.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// When a dialog already exists, the new message is ignored and nothing
							// is rebuilt.
							if(progressDialog == null){
								progressDialog = new HProgress(ct, R.style.dialog);
								progressDialog.setContentView(R.layout.layout_progress_dialog);
								progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
								progressDialog.setCanceledOnTouchOutside(false);
								if(!TextUtils.isEmpty(msg)){
									TextView tv_msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
									if(tv_msg != null){
										tv_msg.setText(msg);
										ct.getResources().getConfiguration();
										tv_msg.setTextColor(Color.BLACK);
									}
								}
								// Without a listener the cancel button is hidden, leaving the back
								// key as the only way to cancel.
								if (listener == null) {
									ImageView cancelProgress = (ImageView) progressDialog.findViewById(R.id.btn_cancel);
									cancelProgress.setVisibility(View.GONE);
								}
								progressDialog.show();
							}
						}
					});
				}
			}
		return progressDialog;
	}

	/**
	 * The context is null here, so no dialog is created; this only resets the listener and returns
	 * whatever dialog already exists.
	 */
	public static HProgress showProgress(){
		createDialog(null, null, null);
		return progressDialog;
	}

	public static HProgress showProgress(Context context, int resId){
		String message = context.getResources().getString(resId);
		createDialog(context, message, null);
		return progressDialog;
	}
	
	public static HProgress showProgress(Context context, String message) {
		createDialog(context, message, null);
		return progressDialog;
	}

	public static HProgress showProgress(HProgressListener listener){
		createDialog(null, null, listener);
		return progressDialog;
	}
	
	public static HProgress showProgress(Context context, String message, HProgressListener listener){
		createDialog(context, message, listener);
		return progressDialog;
	}
	
	public static HProgress showProgress(Context context, int resId, HProgressListener listener){
		String message = context.getResources().getString(resId);
		createDialog(context, message, listener);
		return progressDialog;
	}

	/**
	 * Posted rather than run inline, so isShowProgress called right after can still return true.
	 */
	public static void cancelProgress() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null){
					if(progressDialog.isShowing()){
						progressDialog.cancel();
					}
					progressDialog = null;
				}
			}
		});
	}
	public static boolean isShowProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Binds the cancel button each time focus changes. This reads the static dialog's view, which
	 * is this dialog while only one exists.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			if( progressDialog != null){
				ImageView cancelProgress = (ImageView) progressDialog.findViewById(R.id.btn_cancel);
				cancelProgress.setOnClickListener(this);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			if(listener != null){
				listener.onCancel();
			}
			cancelProgress();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Set by a back-key press on this dialog, so that a back release whose press was not seen here
	 * goes to the default handling instead.
	 */
	private boolean hasOnKeyDown;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDown = true;
		// Consuming the back press stops Dialog's default cancel, so cancellation goes through
		// onKeyUp and the listener.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			hasOnKeyDown = true;
		}else{
			keyDown = super.onKeyDown(keyCode, event);
		}
		return keyDown;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean keyUp = true;
		// A full back press notifies the listener first, then tears down the shared dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK && hasOnKeyDown){
			hasOnKeyDown = false;
			if(listener != null){
				listener.onCancel();
			}
			cancelProgress();
		}else{
			hasOnKeyDown = false;
			keyUp = super.onKeyUp(keyCode, event);
		}
		return keyUp;
	}
	
	public interface HProgressListener{
		void onCancel();
	}
}
