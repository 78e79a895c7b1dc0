/*
 * Schedules one-shot tasks on AlarmManager and runs them when the matching broadcast comes back.
 * schedule stores the task under a fresh id and arms an alarm whose PendingIntent carries that id.
 * A receiver, registered on the first schedule, removes the task by id and runs it, so each task
 * runs at most once. cancel removes a task and disarms its alarm, and cancelAll does this for each
 * pending id.
 */
package com.meizu.platform.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.meizu.platform.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks once after a delay through AlarmManager, so they run while the device sleeps (wakeup alarms).
 * Each wrapper has its own broadcast action, from its name; the task runs on the main thread.
 */
public class AlarmWrapper {
    private static final String TAG = "AlarmWrapper";
    private static final String EXTRA_ID = "alarm_id";
    /**
     * Shared by every wrapper, so ids, and the PendingIntent request codes built from them, do not
     * repeat across wrappers in the process.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final Context mContext;
    private final String mAction;
    private final Map<String, Runnable> mTasks = new HashMap<>();
    private BroadcastReceiver mReceiver;

    public AlarmWrapper(Context context, String name) {
        // The application context is kept so the registered receiver is not tied to whatever
        // Activity or Service was passed in.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAction = "com.meizu.platform.alarm." + name;
    }

    /**
     * @return the id to cancel the task with
     */
    public String schedule(long delayMillis, Runnable task, boolean wakeup, boolean exact) {
        String id = String.valueOf(sNextId.getAndIncrement());
        synchronized (mTasks) {
            if (mReceiver == null) {
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Runnable r;
                        synchronized (mTasks) {
                            // Removing the task before running it means a late or repeated
                            // broadcast for the same id finds nothing and is ignored.
                            r = mTasks.remove(intent.getStringExtra(EXTRA_ID));
                        }
                        if (r != null) {
                            r.run();
                        }
                    }
                };
                mContext.registerReceiver(mReceiver, new IntentFilter(mAction));
            }
            mTasks.put(id, task);
        }
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime alarms count time spent asleep, so a 60000 ms delay fires 60 s of real
        // time later, whatever the wall clock does.
        int type = wakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
        long at = SystemClock.elapsedRealtime() + delayMillis;
        // set lets the system batch or defer the alarm; setExact asks for the given time.
        if (exact) {
            am.setExact(type, at, pendingIntent(id));
        } else {
            am.set(type, at, pendingIntent(id));
        }
        Logger.d(TAG, "[schedule] " + mAction + " #" + id + " in " + delayMillis + " ms");
        return id;
    }

    public void cancel(String id) {
        if (id == null) {
            return;
        }
        synchronized (mTasks) {
            // An id that already fired or was cancelled returns here without touching
            // AlarmManager.
            if (mTasks.remove(id) == null) {
                return;
            }
        }
        ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent(id));
    }

    public void cancelAll() {
        String[] ids;
        synchronized (mTasks) {
            // The ids are copied first because cancel removes from mTasks and takes the lock
            // itself.
            ids = mTasks.keySet().toArray(new String[0]);
        }
        for (String id : ids) {
            cancel(id);
        }
    }

    private PendingIntent pendingIntent(String id) {
        Intent intent = new Intent(mAction);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ID, id);
        // The id is used as the request code, so each alarm gets its own PendingIntent; intents
        // that differ only in extras would otherwise match and replace each other's alarm.
        // setPackage keeps the broadcast inside this app.
        return PendingIntent.getBroadcast(mContext, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
