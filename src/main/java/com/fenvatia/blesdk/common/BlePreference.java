/*
 * Stores per-user scale settings in the private "BlePreference" SharedPreferences file. Each key
 * is prefixed with the current user id from BleFactory, so users on one device keep separate
 * values. getInstance keeps the first instance, but the constructor overwrites the static context
 * each time it runs. getPrefs needs that context set before the first read or write, and every
 * setter calls commit, so the write finishes before it returns.
 */
package com.fenvatia.blesdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvatia.blesdk.framewrok.core.BleFactory;
import com.fenvatia.blesdk.log.Log;

public class BlePreference
{
	private final static String TAG = BlePreference.class.getSimpleName();
	public static BlePreference preference = null;
	public static  Context mContext = null;
	private static SharedPreferences prefs = null;

	public BlePreference(Context context)
	{
		BlePreference.mContext = context;
	}

	public static BlePreference getInstance(Context context)
	{
		if (null == preference)
		{
			preference = new BlePreference(context);
		}

		return preference;
	}
	
	/**
	 * Opened once and cached; a null mContext here throws NullPointerException.
	 */
	private static SharedPreferences getPrefs()
	{
		if (null == prefs)
			prefs = mContext.getSharedPreferences("BlePreference",
					Context.MODE_PRIVATE);

		return prefs;
	}
	
	public void setShowProteinVisfat(Boolean flag)
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		SharedPreferences.Editor editor = getPrefs().edit();
		// For user id 7 the key is "7IS_SHOWN_PROTEIN_AND_VISFAT".
		editor.putBoolean(userid + "IS_SHOWN_PROTEIN_AND_VISFAT", flag);
		editor.commit();
	}
	
	public void setSyncBleDataList(String flag)
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(userid + "SYNC_BLE_DATA_LIST", flag);
		Log.debug(TAG, "setSyncBleDataList flag:" + flag + " userid:" + userid);
		editor.commit();
	}
	
	public String[] getSyncBleDataList()
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		String flag = getPrefs().getString(userid + "SYNC_BLE_DATA_LIST", "");
		Log.debug(TAG, "getSyncBleDataList flag:" + flag + " userid:" + userid);
		
		// When nothing is stored this gives an array holding one empty string; "a;b;" gives
		// {"a","b"} because split drops trailing empty items.
		return flag.split(";");
	}
	
	public void setBindAddress(String flag)
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(userid + "SYNC_BLE_BIND_BLEMAC", flag);
		Log.debug(TAG, "setSyncBleDataList flag:" + flag);
		editor.commit();
	}
	
	public String getBindAddress()
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		String flag = getPrefs().getString(userid + "SYNC_BLE_BIND_BLEMAC", "");
		
		return flag;
	}
	
	public void setBindBleUser(String userinfo)
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(userid + "BIND_BLE_USER", userinfo);
		Log.debug(TAG, "setSyncBleDataList flag:" + userinfo);
		editor.commit();
	}
	
	/***
	 * 是否已保存绑定的蓝牙秤用户信息
	 */
	public boolean hasBindBleUser()
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		String userinfo = getPrefs().getString(userid + "BIND_BLE_USER", "");
		// getString defaults to "", so an absent key counts as not bound.
		return null != userinfo && userinfo.length() > 0;
	}
	
	/***
	 * 获取绑定的蓝牙秤用户信息
	 */
	public String getBindBleUser()
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		String userinfo = getPrefs().getString(userid + "BIND_BLE_USER", "");
		
		return userinfo;
	}
	
	/**
	 * Clears the value by storing an empty string instead of removing the key, then reads back
	 * through hasBindBleUser to report whether the clear took effect.
	 */
	public boolean delBindBleUser()
	{
		int userid = BleFactory.getInstance().getCurrentUserId();
		getPrefs().edit().putString(userid + "BIND_BLE_USER", "").commit();
		
		return !hasBindBleUser();
	}
	
}
