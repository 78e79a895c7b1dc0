/*
 * Reads and writes string values in a private SharedPreferences file chosen by name. The constants
 * name the shared file and the keys that hold the static database version and the last
 * standard-value request time.
 */
package com.fenvatia.blesdk.db;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	// 数据库版本key值：静态数据库
	public final static String STATIC_DB_VERSION = "static_db_version_key";

	public final static String MEASURE_PREFS = "fenvatia";

	// 最后一次请求标准值时间
	public final static String LAST_GETMARKDETAIL_TIME = "last_getmarkdetail_time";

	/**
	 * 获取SharedPreferences
	 */
	public static SharedPreferences getPrefs(Context context, String prefsName) {
		SharedPreferences prefs = null;
		if (context != null)
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		else
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * putPreference
	 */
	public static void putPreference(Context context, String prefsName, String keyStr, String value) {
		SharedPreferences sp = getPrefs(context, prefsName);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(keyStr, value);
		// commit() writes synchronously, so a later getPreference on the same file sees the new
		// value.
		editor.commit();
	}

	/**
	 * getPreference
	 */
	public static String getPreference(Context context, String prefsName, String keyStr) {
		SharedPreferences sp = getPrefs(context, prefsName);
		// A missing key yields the empty-string default rather than null.
		return sp.getString(keyStr, "");
	}

}
