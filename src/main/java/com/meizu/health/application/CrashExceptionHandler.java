/*
 * Records crashes by installing itself as the default uncaught-exception handler and keeping the
 * handler that was there before. For each uncaught exception it first writes a heap dump if an
 * OutOfMemoryError is in the cause chain. It then appends the stack trace, with a timestamp and
 * the app version code, to a crash text file. Finally it passes the exception to the earlier
 * handler. init must run before any crash, because saving the log reads mContext.
 */
package com.meizu.health.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	private String TAG = "CrashHandler";
	private static CrashExceptionHandler INSTANCE;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private String mLogServerUrl = null;
	private String crashFileName = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/Android/data/com.meizu.health/crash.txt";

	private CrashExceptionHandler() {
	}

	public static CrashExceptionHandler getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CrashExceptionHandler();
		return INSTANCE;
	}

	public void init(Context ctx) {
		mContext = ctx;
		// The previous handler is read before this object replaces it, so uncaughtException can
		// still hand crashes on to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void init(Context ctx, String server) {
		mLogServerUrl = server;
		init(ctx);
	}
	
	/**
	 * Compares exact class names down the cause chain, so a subclass of OutOfMemoryError does not
	 * match. A RuntimeException whose cause is an OutOfMemoryError returns true.
	 */
	public boolean isOOM(Throwable e) {
		String name = "java.lang.OutOfMemoryError";
		if (name.equals(e.getClass().getName())) {
			return true;
		} else {
			Throwable cause = e.getCause();
			if (cause != null) {
				return isOOM(cause);
			}
		}
		return false;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        // The heap dump runs before the crash log is written. A failed dump is only logged and
        // does not stop the rest.
        if (isOOM(ex)) {
            try {
                Debug.dumpHprofData("/sdcard/Android/data/com.meizu.cloud/data.hprof");
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

		if (!handleException(ex)) {
            Log.e(TAG, "[uncaughtException] handleException not success");
		}
		// Called after the log is written, so the earlier handler's behavior still follows the
		// crash.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * Returns true in every case, including a null ex, for which nothing is written.
	 */
	private boolean handleException(Throwable ex) {
		if (ex != null) {
			saveCrashInfoToFile(ex);
			sendCrashReportsToServer();
		}
		return true;
	}

	private void sendCrashReportsToServer() {
		if (mLogServerUrl != null) {
			File crashFile = new File(crashFileName);
			if (crashFile.exists()) {
				// TODO send to server
			}
		}
	}

	private void saveCrashInfoToFile(Throwable ex) {
		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);
		String logString = info.toString();
		printWriter.close();

		// Stays -1 when the package lookup fails, so the log still gets a version line.
		int verCode = -1;
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				verCode = pi.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String crashString = getLogString(verCode, logString);
		Log.e(TAG, crashString);
		if (!TextUtils.isEmpty(crashString)) {
			File crashFile = new File(crashFileName);
            OutputStreamWriter osw = null;
            try {
				// On the first crash this creates the parent directories and the file. Opening
				// with append=true keeps earlier crash entries.
				boolean exist = crashFile.exists();
                if (!exist) {
                    crashFile.getParentFile().mkdirs();
                    exist = crashFile.createNewFile();
                }
                if (exist) {
                    osw = new OutputStreamWriter(new FileOutputStream(crashFile,
                            true));
                    osw.append(crashString);
                }
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
                // Closed in finally so the writer is released even if the append fails. Errors
                // from close are ignored.
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException e1) {
                    }
                }
            }
		}
	}

    /**
     * Each entry is a dashed separator, then "Time:" with kk as a 1 to 24 hour, then "verCode: "
     * with the number, then the stack trace and a blank line. For example: "Time:2020-01-05
     * 24:10", then "verCode: 91".
     */
    private String getLogString(int verCode, final String logString) {
        StringBuilder sb = new StringBuilder();
        sb.append("----------------------------------------\n");
        sb.append("Time:");
        sb.append(DateFormat.format("yyyy-MM-dd kk:mm",
                System.currentTimeMillis()) + "\n");
        sb.append("verCode: ");
        sb.append(verCode);
        sb.append("\n");
        sb.append(logString + "\n\n");
        return sb.toString();
    }
}
