/*
 * Runs queued tasks on a background-priority thread. It sleeps 5 seconds before each blocking take
 * from a priority queue, so tasks run at most once every 5 seconds. sync() enqueues a SyncTask,
 * whose run() only writes a log line.
 */
package com.meizu.health.main.sport;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.PriorityBlockingQueue;

public class SportSyncExecutor extends Thread {
    private static final String TAG = SportSyncExecutor.class.getSimpleName();
    private Context mContext;
    private boolean mQuit = false;
    private PriorityBlockingQueue<Task> mQueue;

    public SportSyncExecutor(Context context) {
        mContext = context;
        mQueue = new PriorityBlockingQueue<Task>();
    }

    /**
     * Only sets the flag. The loop reads it only inside the InterruptedException handler, so the
     * thread exits only if it is also interrupted while sleeping or waiting.
     */
    public void quit() {
        mQuit = true;
    }

    public void sync() {
        SyncTask task = new SyncTask();
        mQueue.add(task);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            try {
                Thread.sleep(5000);
                final Task task =  mQueue.take();
                task.run();
            } catch (InterruptedException e) {
                if (mQuit) {
                    return;
                }
            }
        }
    }

    /**
     * compareTo always returns 0, so every task has equal priority and the queue guarantees no
     * order among them.
     */
    abstract class Task implements Comparable {
        abstract void run();

        @Override
        public int compareTo(Object another) {
            return 0;
        }
    }

    class SyncTask extends Task {

        @Override
        void run() {
            Log.d(TAG, "syncTask run");

        }
    }
}
