/*
 * Turns screen-on and screen-off broadcasts, from the system or from the app's own
 * APP_SCREEN_ON/APP_SCREEN_OFF actions, into delayed connect or disconnect requests on one lazily
 * created ConnectionTimer. System broadcasts act only once BleFactory reports it is initialized,
 * while app broadcasts always act. Only system broadcasts update the shared screenOn flag.
 * register() must run before any broadcast can arrive, and unregister() tolerates a receiver that
 * was never registered.
 */
package com.fenvatia.blesdk.boardcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvatia.blesdk.bluetooh.ConnectionTimer;
import com.fenvatia.blesdk.framewrok.core.BleFactory;
import com.fenvatia.blesdk.log.Log;

public class ScreenInfoReceiver extends BroadcastReceiver
{
	private Context context;
	private ConnectionTimer screenController = null;
	/**
	 * Static, so every instance and any other class see the last system screen state; app-sent
	 * actions leave it unchanged.
	 */
	public static boolean screenOn = true;
	
	public ScreenInfoReceiver(Context context) 
	{
		this.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		// Created on the first broadcast and then reused, so later broadcasts reschedule the same
		// timer.
		if(null == screenController)
		{
			screenController = new ConnectionTimer();
		}
		
		if (Intent.ACTION_SCREEN_ON.equals(action) 
				|| "android.intent.action.APP_SCREEN_ON".equals(action))
		{
			if(!Intent.ACTION_SCREEN_ON.equals(action)
					|| BleFactory.getInstance().isInitialized()) //如果是SCREEN_ON就判断是否已初始化,只有已初始化的情况下才会发起蓝牙连接
			{
				Log.debug("ScreenInfoReceiver", "receiver screen on!");
				
				int sleeptime = 0;
				if(intent.hasExtra("sleeptime"))
				{
					sleeptime = intent.getExtras().getInt("sleeptime", 0);
				}
	
				if(Intent.ACTION_SCREEN_ON.equals(action))
				{
					screenOn = true;
				}
				
				if(BleFactory.getInstance().isMainActivityForeground())//主界面可见才立即建立蓝牙连接，后台不要建立蓝牙连接
					screenController.scheduleConnect(sleeptime);
			}
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(action) 
				|| "android.intent.action.APP_SCREEN_OFF".equals(action))
		{
			if(!Intent.ACTION_SCREEN_OFF.equals(action)
					|| BleFactory.getInstance().isInitialized()) //如果是SCREEN_OFF就判断是否已初始化，只有已初始化的情况下才会主动关闭蓝牙
			{
				int delayTime = 0;
				
				int from = 0;//该行又隐含意义如果是系统发送灭屏则from默认为0否则为1 
				if(intent.hasExtra("from"))
				{
					from = intent.getExtras().getInt("from", 1);
				}
	
				if(intent.hasExtra("delayTime"))
				{
					delayTime = intent.getExtras().getInt("delayTime", 0);
				}
	
				// A system screen-off carries no "from" extra, so with no "delayTime" either it
				// gets the 300000 default; an app broadcast with from=1 and no delay disconnects
				// with delay 0.
				if(0 == delayTime && 0 == from)//如果是0意味着应用没有设置延迟时间,这个延迟时间是应用设置的。
				{
					delayTime = 300000;
					Log.debug("ScreenInfoReceiver","receiver system system screen off delayTime:" + delayTime);
				}
	
				Log.debug("ScreenInfoReceiver","receiver screen off delayTime:" + delayTime);
	
				if(Intent.ACTION_SCREEN_OFF.equals(action))
				{
					screenOn = false;
				}
	
				// Unlike connecting above, disconnecting does not depend on the main activity
				// being in the foreground.
				screenController.scheduleDisconnect(delayTime);
			}
		}
	}
	
	public void register()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("android.intent.action.APP_SCREEN_OFF");
		filter.addAction("android.intent.action.APP_SCREEN_ON");
		
		if(null != context)
		{
			context.registerReceiver(this, filter);
		}
	}

	public void unregister()
	{
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and that exception is caught here.
		try 
		{
			if(null != context)
			{
				context.unregisterReceiver(this);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
}
