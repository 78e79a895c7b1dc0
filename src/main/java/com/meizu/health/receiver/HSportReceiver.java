/*
 * Keeps the sport service running while a sport session is in progress, using
 * SportDataUtils.getSportStatus() as the session flag. When a session is running, boot, unlock and
 * screen on/off broadcasts resend the activation command to SportService. Each time tick runs
 * wakeUpService, which alternates between recording a time flag and checking whether it has moved.
 * The monitor alarm starts MonitorService, then runs that check and a scan of running services.
 * The filter that registerReceiver adds holds only the tick and screen actions. The boot, present
 * and alarm actions reach onReceive only if they are delivered by other means.
 */
package com.meizu.health.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.meizu.health.log.HLog;
import com.meizu.health.main.sport.SportDataUtils;
import com.meizu.health.service.MonitorService;
import com.meizu.health.service.SportService;

import java.util.List;

public class HSportReceiver extends BroadcastReceiver {

	public static HSportReceiver mReceiver = null;
	public static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_PRESENT = "android.intent.action.USER_PRESENT";
	public static final String ACTION_MONITOR_ALARM = "com.meizu.health.action.start.monitoralarm";
	/**
	 * Shared by the tick and alarm paths, so each alarm call shifts the record/compare parity of
	 * the ticks. Being static, it restarts at zero with the process.
	 */
	private static int checkServiceCount = 0;

	public enum SportProcess{
		SPORT("com.meizu.health.service.SportService"),
		MONITOR("com.meizu.health.service.MonitorService");
		/**
		 * Fully qualified class name, compared with the class names of running services.
		 */
		protected String name;
		SportProcess(String name){
			this.name=name;
		}
	}

	public static HSportReceiver get() {
		if (mReceiver == null) {
			mReceiver = new HSportReceiver();
		}
		return mReceiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		HLog.i("#### onReceive:" + action);
		// A null or empty action is ignored.
		if (TextUtils.isEmpty(action)) {
			return;
		}
		if (action.equals(ACTION_BOOT) || action.equals(ACTION_PRESENT)) {
			boolean isRunning = SportDataUtils.getSportStatus();
			if (isRunning) {
				//运动进行中时唤醒运动服务
				SportService.executeCMD(context, "com.meizu.health.active_sport_service");
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)
				|| action.equals(Intent.ACTION_SCREEN_ON)) {
			boolean isRunning = SportDataUtils.getSportStatus();
			if (isRunning) {
				SportService.executeCMD(context, "com.meizu.health.active_sport_service");
			}
		} else if (action.equals(Intent.ACTION_TIME_TICK)) {
			//每分钟检测一次运动服务状态
			wakeUpService(context, SportProcess.SPORT);
		} else if(action.equals(ACTION_MONITOR_ALARM)){
			MonitorService.startService(context);
			wakeUpService(context, SportProcess.SPORT);
			checkAndRestartService(context,SportProcess.SPORT);
		}
	}


	//检测服务是不是被杀死
	private void wakeUpService(Context context,SportProcess targetprocess){

		if(targetprocess==SportProcess.SPORT) {
			int timeFlag = SportDataUtils.getTimeFlag();
			int lastTimeFalg = SportDataUtils.getLastTimeFlag();
			// Incremented before the parity test. Call 1 compares, call 2 records, and call 3
			// compares with the value from call 2. So if a session is running and timeFlag has not
			// changed since the last recording, the activation command is resent.
			checkServiceCount++;
			boolean isRunning = SportDataUtils.getSportStatus();
			HLog.d("####wakeUpService:,checkServiceCount:" + checkServiceCount + ",timeFlag:" + timeFlag + ",lastTimeFalg:" + lastTimeFalg);
			if (checkServiceCount % 2 == 0) {
				//偶数情况下记录当前值
				SportDataUtils.setLastTimeFlag(timeFlag);
			} else {
				//如果在下一次发送广播时，timeflag值还是上次的值，则认为SportService已经被杀死
				if (timeFlag == lastTimeFalg && isRunning) {
					HLog.d("####wakeUpService:唤醒运动服务");
					SportService.executeCMD(context, "com.meizu.health.active_sport_service");
				}

			}
		}
	}


	/**
	 *  目标服务未在运行且运动进行中时，手动唤醒运动服务
	 */
	private void checkAndRestartService(Context context,SportProcess targetprocess) {
		boolean isServiceRunning =false;
		String targetname=targetprocess.name;
		ActivityManager am = (ActivityManager) context.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : infos) {
			String curServicename=info.service.getClassName();
            if (!TextUtils.isEmpty(targetname)&& targetname.equals(curServicename)) {
                isServiceRunning = true;
            }
		}
		boolean isRunningStatus=SportDataUtils.getSportStatus();
		HLog.d("####checkAndRestartService:,targetname:"+targetname+",isServiceRunning:" + isServiceRunning+",isRunningStatus:" + isRunningStatus);
		// Only SPORT is restarted; for MONITOR this only logs.
		if (!isServiceRunning&&isRunningStatus&&targetprocess==SportProcess.SPORT) {
            HLog.d("####checkAndRestartService:唤醒运动服务");
            SportService.executeCMD(context, "com.meizu.health.active_sport_service");
        }
	}



	public void registerReceiver(Context mContext) {
		HLog.d("####registerReceiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.setPriority(Integer.MAX_VALUE);
		if (mContext != null && mReceiver != null) {
			try {
				mContext.getApplicationContext().registerReceiver(mReceiver,
						filter);
			} catch (IllegalArgumentException e) {
				throw e;
			}
		}
	}

	public void unregisterReceiver(Context mContext) {
		HLog.d("####unregisterReceiver");
		try {
			if (mContext != null && mReceiver != null) {
				mContext.getApplicationContext().unregisterReceiver(mReceiver);
			}
		} catch (IllegalArgumentException e) {
			// Every IllegalArgumentException, including the not-registered one, is printed and
			// swallowed here.
			e.printStackTrace();
		}
	}

	public static void register(Context mContext) {
		// Unregistering first leaves one registration when this is called repeatedly.
		unregister(mContext);
		get().registerReceiver(mContext);
	}

	public static void unregister(Context mContext) {
		get().unregisterReceiver(mContext);
	}

}
