/*
 * Stores and reads three values in one private SharedPreferences file whose name is given to the
 * constructor: an H5 resource version string, a config-file modification stamp string and a
 * boolean native-debug flag. Each write opens the file and saves with apply(), and each read opens
 * it again, so instances built with the same name share the same stored values. When nothing was
 * written, reads return an empty string for the version, null for the stamp and false for the
 * flag.
 */
package com.meizu.hybrid.update.config;

import android.content.Context;
import android.content.SharedPreferences;

public class HybridPreferenceManager {

	private static final String H5_RESOURCE_VERSION = "h5_resource_version";

	private static final String CONFIG_FILE_MODIFY = "Last-Modified";

    private static final String NATIVE_SUPPORT_PREFERENCE_kEY = "mzhybrid.SUPPORT_NATIVE_DEBUG";

	private String mHybridPrefsName;

	/**
	 * The name picks the preferences file, so all instances given the same name read and write the
	 * same three keys.
	 */
	public HybridPreferenceManager(String mHybridPrefsName) {
		this.mHybridPrefsName = mHybridPrefsName;
	}

	/**
	 * apply() updates the in-memory copy at once and writes to disk in the background, so a read
	 * right after sees the new version.
	 */
	public void writeH5ResourceVersion(Context context, String version) {
		SharedPreferences h5ResourceModifyPre = context.getSharedPreferences(
				getHybridPrefsName(), Context.MODE_PRIVATE);
		h5ResourceModifyPre.edit()
				.putString(H5_RESOURCE_VERSION, version).apply();
	}

	public String readH5ResourceVersion(Context context) {
		return context.getSharedPreferences(getHybridPrefsName(),
				Context.MODE_PRIVATE).getString(H5_RESOURCE_VERSION, "");
	}

	public void writeConfigFileModify(Context context, String lastModify) {
		SharedPreferences configFileModify = context.getSharedPreferences(
				getHybridPrefsName(), Context.MODE_PRIVATE);
		configFileModify.edit().putString(CONFIG_FILE_MODIFY, lastModify)
				.apply();
	}

	/**
	 * The default is null, not an empty string, so callers can tell that no stamp has been stored
	 * yet.
	 */
	public String readConfigFileModify(Context context) {
		return context.getSharedPreferences(getHybridPrefsName(),
				Context.MODE_PRIVATE).getString(CONFIG_FILE_MODIFY, null);
	}

    public void writeNativeSupportPreferenceKey(Context context, boolean supportNativeDebug) {
        SharedPreferences nativeSupportPreferenceKey = context.getSharedPreferences(
                getHybridPrefsName(), Context.MODE_PRIVATE);
        nativeSupportPreferenceKey.edit().putBoolean(NATIVE_SUPPORT_PREFERENCE_kEY, supportNativeDebug)
                .apply();
    }

    public boolean readNativeSupportPreferenceKey(Context context) {
        return context.getSharedPreferences(getHybridPrefsName(),
                Context.MODE_PRIVATE).getBoolean(NATIVE_SUPPORT_PREFERENCE_kEY, false);
    }

	private String getHybridPrefsName() {
		return mHybridPrefsName;
	}

}
