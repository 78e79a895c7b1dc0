/*
 * Wraps one private SharedPreferences file in a lazily created singleton and exposes static typed
 * get and put calls on it. init must run first with a Context: it opens the file through the
 * application context and caches one Editor, which every put reuses. Until then, puts are silently
 * dropped and gets return their defaults. Each put commits at once.
 */
package com.meizu.health.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.meizu.health.log.HLog;

public class HPerfSet {

    private static HPerfSet sHealthpre = null;
    private final String Key_Pre = "com_meizu_health";
    private SharedPreferences.Editor mEditor = null;
    private SharedPreferences mPref = null;

    private HPerfSet() {
    }

    public synchronized static HPerfSet get() {
        if (sHealthpre == null)
            sHealthpre = new HPerfSet();
        return sHealthpre;
    }

    /**
     * Returns true whenever no exception is thrown, including when context is null and nothing was
     * opened, so a true result does not prove mPref is set.
     */
    public boolean init(Context context) {
        HLog.d("init:");
        boolean isinit = false;
        try {
            if (context != null)
                mPref = context.getApplicationContext().getSharedPreferences(Key_Pre, Context.MODE_PRIVATE);
            if (mPref != null)
                mEditor = mPref.edit();
            isinit = true;
            HLog.d("mPref:"+mPref+"--mEditor:"+mEditor);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isinit;
    }

    private void putPreString(String key, String value) {
        if (mEditor != null) {
            mEditor.putString(key, value);
            // commit writes synchronously on the calling thread, and its success result is
            // ignored.
            mEditor.commit();
        }
    }

    private String getPreString(String key, String defaultvalue) {
        String ret = "";
        // Without init, the caller's default is returned, the same as for a missing key.
        if (mPref != null) {
            ret = mPref.getString(key, defaultvalue);
        } else
            ret = defaultvalue;

        return ret;
    }

    private void putPreInt(String key, int value) {
        if (mEditor != null) {
            mEditor.putInt(key, value);
            mEditor.commit();
        }
    }

    private int getPreInt(String key, int defaultvalue) {
        int ret = -1;
        if (mPref != null) {
            ret = mPref.getInt(key, defaultvalue);
        } else
            ret = defaultvalue;

        return ret;
    }

    private void putPreLong(String key, long value) {
        if (mEditor != null) {
            mEditor.putLong(key, value);
            mEditor.commit();
        }
    }

    private long getPreLong(String key, long defaultvalue) {
        long ret = -1;
        if (mPref != null) {
            ret = mPref.getLong(key, defaultvalue);
        } else
            ret = defaultvalue;

        return ret;
    }

    private void putPreBoolean(String key, boolean value){
        if (mEditor != null){
            mEditor.putBoolean(key, value);
            mEditor.commit();
        }
    }

    private boolean getPreBoolean(String key, boolean defaultvalue) {
        boolean ret = false;
        if (mPref != null) {
            ret = mPref.getBoolean(key, defaultvalue);
        } else
            ret = defaultvalue;

        return ret;
    }

    /**
     * Reports false before init, as if no key existed.
     */
    private boolean containKey(String key) {
        boolean ret = false;
        if (mPref != null) {
            ret = mPref.contains(key);
        }
        return ret;
    }

    public static void putString(String key, String value) {
        get().putPreString(key, value);
    }

    /**
     * A missing key and an uninitialized store both read as an empty string.
     */
    public static String getString(String key) {
        return get().getPreString(key, "");
    }

    public static void putInt(String key, int value) {
        get().putPreInt(key, value);
    }

    /**
     * A missing key reads as -1, which cannot be told apart from a stored -1; use contain to
     * check.
     */
    public static int getInt(String key) {
        return get().getPreInt(key, -1);
    }

    public static void putLong(String key, long value) {
        get().putPreLong(key, value);
    }
    public static long getLong(String key) {
        return get().getPreLong(key, -1);
    }

    public static void putBoolean(String key, boolean value) {
        get().putPreBoolean(key, value);
    }
    /**
     * A missing key reads as false; the overload below lets the caller choose the default.
     */
    public static boolean getBoolean(String key) {
        return get().getPreBoolean(key, false);
    }
    public static boolean getBoolean(String key, boolean defaultVal) {
        return get().getPreBoolean(key, defaultVal);
    }

    public static boolean contain(String key) {
        return get().containKey(key);
    }
}
