/*
 * Keeps one process-wide opener for bundled SQLite files. getInstance builds it once, and
 * openDatabase maps a name to a file under the databases folder, copying the asset of the same
 * name there only when no file exists yet. A file that is already present is never replaced, so a
 * changed asset is not picked up until that file is removed.
 */
package com.fenvatia.blesdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvatia.blesdk.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the SDK's static databases. A database shipped in the assets is copied to the app's
 * databases folder (beside filesDir) on first use, then opened from there.
 */
public class DatabaseManager {

	private static DatabaseManager instance;
	private final Context context;

	private DatabaseManager(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold on to an
		// Activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase(String name) {
		String filesDir = context.getFilesDir().getPath();
		// The databases folder is found by cutting filesDir at its last slash, e.g.
		// /data/data/app/files becomes /data/data/app/databases/name.
		File file = new File(filesDir.substring(0, filesDir.lastIndexOf("/")) + "/databases/" + name);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			copyAsset(name, file);
		}
		// If the copy failed, copyAsset has already deleted the file, so this call creates an
		// empty database at that path instead.
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	private void copyAsset(String name, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(name);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.error("DatabaseManager", "no asset " + name + ": " + e.getMessage());
			target.delete();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Log.error("DatabaseManager", e.getMessage());
			}
		}
	}
}
