package com.meizu.health.main.ui.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionCheck {

	private static final String TAG = PermissionCheck.class.getSimpleName();
	private static PermissionListener listenr;

	public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

	public static void checkPermission(Context mContext,PermissionType type, boolean show, PermissionListener listener) {
		boolean isPermmited = true;
		try {
			isPermmited = ActivityCompat.checkSelfPermission(mContext, type.name) == PackageManager.PERMISSION_GRANTED;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			isPermmited = false;
		}

		if (!isPermmited) {
			if (show && mContext != null && mContext instanceof Activity) {
				Activity activity = (Activity) mContext;
				try {
					ActivityCompat.requestPermissions(activity, new String[]{type.name}, type.code);;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (listener != null) {
			listener.onResult(isPermmited);
		}
	}
	
	/**
	 * 权限类型
	 */
	public enum PermissionType {
		READ_PHONE_STATE(100,"android.permission.READ_PHONE_STATE");
		
		protected int code;
		protected String name;
		PermissionType(int code, String name) {
			this.code = code;
			this.name = name;
		}
	}
	
	public interface PermissionListener {
		void onResult(boolean isPermited);
	}
}
