/*
 * Opens the standards database once per process and hands out ORMLite DAOs over it, mainly for
 * WeightStandard. On construction it compares the version string stored in preferences with the
 * expected one. On a mismatch it deletes the old database file and clears the last-request time.
 * It then opens the file through DatabaseManager and records the expected version. DAOs are cached
 * after their first lookup.
 */
package com.fenvatia.blesdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.DatabaseTableConfigUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.fenvatia.blesdk.external.WeightStandard;

import java.io.File;
import java.sql.SQLException;

public class StandardDatabase {

	/**
	 * Wraps the SQLiteDatabase opened in initDatabase; every DAO is created against it.
	 */
	private AndroidConnectionSource connectionSource;
	private Dao<WeightStandard, Integer> weightStandardDao = null;
	private Dao<Object, Integer> dao = null;

	/*-单例---初始化数据库----*/
	private static StandardDatabase instance;

	public StandardDatabase(Context context) {
		initDatabase(context);
	}

	/**
	 * Only the first caller's context is used; later calls return the same instance whatever
	 * context they pass.
	 */
	public static synchronized StandardDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new StandardDatabase(context);
		}
		return instance;
	}

	public Dao<WeightStandard, Integer> getWeightStandardDao() throws SQLException {
		if (this.weightStandardDao == null) {
			this.weightStandardDao = getDao(WeightStandard.class);
		}
		return this.weightStandardDao;
	}

	/**
	 * 静态数据库版本不一致时删除旧数据库文件，然后打开数据库
	 */
	private void initDatabase(Context context) {
		if (!"201509028888888".equals(PreferenceUtil.getPreference(context, PreferenceUtil.MEASURE_PREFS,
				PreferenceUtil.STATIC_DB_VERSION))) {
			String databasePath = context.getFilesDir().getPath();
			// Puts the databases folder beside the files folder, e.g. /data/data/pkg/files becomes
			// /data/data/pkg/databases/xmstandarddata.db.
			databasePath = databasePath.substring(0, databasePath.lastIndexOf("/")) + "/databases/xmstandarddata.db";
			File databaseFile = new File(databasePath);
			deleteRecursive(databaseFile);
			PreferenceUtil.putPreference(context, PreferenceUtil.MEASURE_PREFS, PreferenceUtil.LAST_GETMARKDETAIL_TIME,
					"");
		}

		DatabaseManager dbHelper = DatabaseManager.getInstance(context);
		SQLiteDatabase db;
		db = dbHelper.openDatabase("xmstandarddata.db");
		// The version is stored after opening, so later starts skip the delete until the expected
		// string changes.
		PreferenceUtil.putPreference(context, PreferenceUtil.MEASURE_PREFS, PreferenceUtil.STATIC_DB_VERSION,
				"201509028888888");
		connectionSource = new AndroidConnectionSource(db);

	}

	/**
	 * Deletes depth-first, children before their folder, because a non-empty folder cannot be
	 * deleted; a path that does not exist is left alone.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isFile()) {
			fileOrDirectory.delete();
		} else if (fileOrDirectory.isDirectory()) {
			File[] childFile = fileOrDirectory.listFiles();
			if (childFile == null || childFile.length == 0) {
				fileOrDirectory.delete();
				return;
			}
			for (int i = 0; i < childFile.length; i++) {
				deleteRecursive(childFile[i]);
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * 获取数据库操作对象
	 */
	@SuppressWarnings("unchecked")
	private synchronized <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		D dao = (D) DaoManager.lookupDao(this.connectionSource, clazz);
		if (dao == null) {
			// When DaoManager has no cached DAO, the table config is read from the class
			// annotations if possible, otherwise createDao derives it from the class itself.
			DatabaseTableConfig<T> tmp = DatabaseTableConfigUtil.fromClass(this.connectionSource, clazz);
			if (tmp == null) {
				dao = (D) DaoManager.createDao(this.connectionSource, clazz);
			} else {
				dao = (D) DaoManager.createDao(this.connectionSource, tmp);
			}
		}
		return dao;
	}

}
