package com.fenvatia.blesdk.framewrok.core;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's long BLE jobs (such as the characteristic lookup, which polls for up to 10 s) one
 * after another on a worker thread, away from the caller's thread.
 */
public class BleAdapter {

	private static BleAdapter instance;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private BleAdapter() {
	}

	public static synchronized BleAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new BleAdapter();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		worker.execute(runnable);
	}
}
