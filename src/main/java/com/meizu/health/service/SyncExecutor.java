/*
 * Runs the uploads on one background thread fed by a queue. sync() may be called from any thread
 * and only enqueues a (uid, deviceId) pair; run() takes pairs one at a time and hands each to
 * syncRecords(), which loops querying, posting and flagging blocks. post() turns the asynchronous
 * HNetBuilder callback into a blocking answer with a latch, so blocks go out strictly one after
 * another. quit() stops the thread through the volatile flag plus an interrupt.
 */
package com.meizu.health.service;

import android.content.Context;
import android.os.Process;

import com.meizu.health.config.AppConfig;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.log.HLog;
import com.meizu.health.net.HNetBuilder;
import com.meizu.health.net.HNetManager;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Uploads a user's unsynced health records (HealthDataDbHelper, flag N), one request a sync, on its own thread:
 * blocks of 20 records in _id order are posted to the server, and each block the server accepts is flagged synced.
 * A failed block ends that sync; its records stay unsynced for the next one.
 */
public class SyncExecutor extends Thread {
    private static final String TAG = SyncExecutor.class.getSimpleName();
    /**
     * How long post() waits for the server's callback; past it the block counts as failed.
     */
    private static final long REPLY_TIMEOUT_S = 30;
    private final Context mContext;
    /**
     * Unbounded, so offer() never blocks or drops; each entry is {uid, deviceId}, and repeated
     * requests each run their own sync.
     */
    private final LinkedBlockingQueue<int[]> mQueue = new LinkedBlockingQueue<>();
    private volatile boolean mQuit = false;

    public SyncExecutor(Context context) {
        super(TAG);
        // The application context is kept so that the long-lived thread holds no activity.
        mContext = context.getApplicationContext();
    }

    public void sync(int uid, int deviceId) {
        mQueue.offer(new int[]{uid, deviceId});
    }

    public void quit() {
        mQuit = true;
        // The interrupt wakes a take() or latch wait that would otherwise keep blocking; the flag
        // then ends both loops.
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!mQuit) {
            try {
                int[] task = mQueue.take();
                syncRecords(task[0], task[1]);
            } catch (InterruptedException e) {
                // quit() ends the loop
            } catch (RuntimeException e) {
                // A runtime failure ends only this sync; the thread lives on for the next queued
                // one.
                HLog.e(TAG, "sync failed:" + e);
            }
        }
    }

    private void syncRecords(int uid, int deviceId) throws InterruptedException {
        HealthDataDbHelper dbHelper = HealthDataDbHelper.getInstance(mContext);
        // 0 for the first query; afterwards it holds the last clientId of the block just synced,
        // e.g. a block ending at clientId 40 makes the next query use anchor 40.
        int anchor = 0;
        while (!mQuit) {
            JSONArray records = dbHelper.queryUnSyncRecord(uid, anchor);
            if (records.length() == 0) {
                return;
            }
            // The ids are taken before posting so that exactly the posted block is flagged
            // afterwards.
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                ids.add(records.optJSONObject(i).optInt("clientId"));
            }
            if (!post(records, deviceId)) {
                return;
            }
            dbHelper.updateSyncFlag(uid, ids);
            anchor = ids.get(ids.size() - 1);
            HLog.d(TAG, "synced " + ids.size() + " records of uid " + uid + " up to " + anchor);
        }
    }

    /** Posts one block and waits for the server's answer; true when it took the block. */
    private boolean post(JSONArray records, int deviceId) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback hand its result out of the anonymous class.
        final boolean[] ok = new boolean[1];
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", String.valueOf(deviceId));
        params.put("records", records.toString());
        new HNetBuilder().setUrl(AppConfig.HEALTH_RECORD_SYNC)
                .setParam(params)
                .setRequestType(HNetBuilder.POST)
                .execute(mContext, true, new HNetManager.ResultCallback<String>() {
                    @Override
                    public void onError(int errcode, String message) {
                        HLog.d(TAG, "sync error:" + errcode + "," + message);
                        done.countDown();
                    }

                    @Override
                    public void onResponse(String object) {
                        ok[0] = true;
                        done.countDown();
                    }
                });
        // false on timeout or onError; a reply arriving after the timeout still sets ok, but
        // nothing reads it any more.
        return done.await(REPLY_TIMEOUT_S, TimeUnit.SECONDS) && ok[0];
    }
}
