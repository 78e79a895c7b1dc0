/*
 * Foreground service that keeps an alarm going: each start command, whatever its action, schedules
 * a broadcast five seconds later to this app's own receiver. It cannot be bound. Because it
 * returns START_STICKY, the system may recreate it and call onStartCommand with a null intent,
 * which handleCommand accepts.
 */
package com.meizu.health.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.meizu.health.log.HLog;
import com.meizu.platform.base.AlarmWrapper;

public class MonitorService extends Service{

	private static String TAG = MonitorService.class.getSimpleName();
	/**
	 * Notification id for startForeground. It differs from the 1001 that SportService uses, so the
	 * two foreground notifications do not share an id.
	 */
	private static int SERVICE_ID=1002;
	@Override
    public void onCreate() {
		HLog.d("onCreate");
        super.onCreate();
        Notification notification=new Notification();
        startForeground(SERVICE_ID, notification);
       
    }
    
    @Override
    public void onDestroy() {
    	HLog.d("onDestroy");
        super.onDestroy();
        stopForeground(true);
    }

    @Override
	public void onStart(Intent intent, int startId) {
    	HLog.d("onStart");
		super.onStart(intent, startId);
	}
    
    
    @Override
    public boolean onUnbind(Intent intent) {
    	HLog.d("onUnbind");
    	return super.onUnbind(intent);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return Service.START_STICKY;
		
	}
	private void handleCommand(Intent intent) {
		String action=intent==null?"":intent.getAction();
		HLog.d("handleCommand：,action:" + action);
		// The action is only logged. Every start, including a sticky restart, schedules the alarm
		// again.
		startMonitorAlarm(getBaseContext());
		
	}

    public static void stopService(Context context) {
	}

	public static void startService(Context context) {
		Intent i = new Intent();
		i.setClass(context, MonitorService.class);
		i.setAction("com.meizu.health.action.MonitorService");
		context.startService(i);
	}
	
	
	private void startMonitorAlarm(final Context context) {
		HLog.d("####startMonitorAlarm");
		// The tag is this class's simple name. SportService schedules the same broadcast under its
		// own tag, with a three-second delay.
		AlarmWrapper alarmWrapper=new AlarmWrapper(context, TAG);
		alarmWrapper.schedule(5000L, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("com.meizu.health.action.start.monitoralarm");
				// to this app's manifest receiver (HSportReceiver): from Android 8 an implicit broadcast reaches none
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		}, true, true);
	}
}
