/*
 * Runs Task jobs on a shared, lazily created thread pool and shuts the pool down once it has been
 * idle for five minutes. execute counts each task in sCounter, and Task.run decrements it after
 * doInBackground; when the count reaches zero a shutdown message is scheduled on the main-looper
 * CloseHandler. CloseHandler shuts the executor only if the count is still zero, and each execute
 * removes any pending shutdown message. A task the pool rejects runs on its own thread and leaves
 * the count.
 */
package com.meizu.health.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HNetPool {
    private static ExecutorService sExecutor;
    private static String sTag = HNetPool.class.getCanonicalName();
    private static AtomicInteger sCounter = new AtomicInteger(0);
    private final static int WHAT_SHUTDOWN_EXECUTOR = 1;
    private static CloseHandler sCloseHandler = new CloseHandler(Looper.getMainLooper());


    /**
     * sCounter counts tasks queued or running in the pool. The executor is created again only when
     * no usable executor exists.
     */
    public static void execute(Task task) {
        sCounter.getAndIncrement();
        try {
            synchronized (sCloseHandler) {
                if (sExecutor == null || sExecutor.isShutdown()) {
                    // One core thread; up to five only once the fair 100-slot queue is full, after
                    // which tasks are rejected. Extra threads end after 60 idle seconds.
                    sExecutor = new ThreadPoolExecutor(1, 5, 60, TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>(100, true));
                }
                sExecutor.execute(task);
                sCloseHandler.removeMessages(WHAT_SHUTDOWN_EXECUTOR);
            }
        } catch (RejectedExecutionException e) {
            // Clearing the flag stops run() from decrementing again, since the count is
            // decremented here.
            task.isRunInPool = false;
            new Thread(task).start();
            sCounter.decrementAndGet();
        }
    }

    private static class CloseHandler extends Handler {

        public CloseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Rechecks the count because a task may have arrived during the delay.
            if (sCounter.get() == 0) {
                sExecutor.shutdown();
            }
        }

    }


    public abstract static class Task implements Runnable {
        private boolean isRunInPool = true;

        @Override
        public final void run() {
            doInBackground();
            if (isRunInPool && sCounter.decrementAndGet() == 0) {
                synchronized (sCloseHandler) {
                    Message msg = sCloseHandler.obtainMessage(WHAT_SHUTDOWN_EXECUTOR);
                    // 60 * 5 * 1000 ms is five minutes.
                    sCloseHandler.sendMessageDelayed(msg, 60 * 5 * 1000);
                }
            }
        }

        public abstract void doInBackground();
    }
}
