/*
 * Runs background jobs, sent as intent actions, through an IntentService, so each command is
 * handled in turn on its worker thread and not on the main thread. The service puts itself in the
 * foreground when created. The only action that does work is the ads update, which asks
 * LaunchAdsMgr to refresh the launch ad resources.
 */
package com.meizu.health.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meizu.health.launch.LaunchAdsMgr;
import com.meizu.health.log.HLog;

public class HCommonService extends IntentService {

	//广告图服务
	public static final String ACTION_ADS_UPDATE = "com.meizu.health.common_ads_update";
	public static final String ACTION_STOP = "com.meizu.health.common_stop";
	private static String TAG = HCommonService.class.getSimpleName();


	public HCommonService() {
		// The name passed to the superclass labels the worker thread.
		super(TAG);
	}

	@Override
	public void onCreate() {
		HLog.d("onCreate");
		super.onCreate();
		Notification notification = new Notification();
		startForeground(0, notification);
	}

	@Override
	public void onDestroy() {
		HLog.d("onDestroy");
		super.onDestroy();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		HLog.d("onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		handleCommand(intent);
	}

	//分发其他命令
	private void handleCommand(final Intent intent) {
		// A null intent gives an empty action, and then nothing runs.
		String action = intent == null ? "" : intent.getAction();
		HLog.d("onStartCommand：,action:" + action);
		if (!TextUtils.isEmpty(action)) {
			if (action.equals(ACTION_ADS_UPDATE)) {
				LaunchAdsMgr.updateAdsResource(getBaseContext(), null);
			} else if (action.equals(ACTION_STOP)) {
			}
		}
	}

	public static void start(Context context, String action) {
		if (context != null) {
			Intent intent = new Intent(context, HCommonService.class);
			intent.setAction(action);
			// The action string is not checked here; handleCommand ignores any action it does not
			// know.
			context.getApplicationContext().startService(intent);
		}
	}


	public static void stop(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, HCommonService.class);
			intent.setAction(ACTION_STOP);
			context.startService(intent);
		}
	}
}
