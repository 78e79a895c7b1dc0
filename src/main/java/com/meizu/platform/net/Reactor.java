/*
 * Runs one daemon thread that blocks in a Selector. Each time select returns, the thread first
 * drains the task queue and then hands each selected key to the Handler attached when the key was
 * registered. Other threads hand work in through post, which starts the thread on first use,
 * queues the task and wakes the selector. A task or handler that throws a RuntimeException is
 * logged and the loop goes on, and so does a failed select.
 */
package com.meizu.platform.net;

import com.meizu.platform.util.Logger;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One selector thread for all channels; posted tasks run on it between selects.
 */
public class Reactor implements Runnable {
    private static final String TAG = "Reactor";
    /**
     * Created lazily, and the synchronized get hands every caller the same instance.
     */
    private static Reactor sReactor;

    interface Handler {
        void onSelected(SelectionKey key);
    }

    /**
     * A concurrent queue, because post is called from any thread while the reactor thread polls
     * it.
     */
    private final ConcurrentLinkedQueue<Runnable> mTasks = new ConcurrentLinkedQueue<>();
    private Selector mSelector;
    private Thread mThread;

    public static synchronized Reactor get() {
        if (sReactor == null) {
            sReactor = new Reactor();
        }
        return sReactor;
    }

    /**
     * Repeated calls do nothing: the selector is opened and the thread started only while mThread
     * is null. If Selector.open fails, mThread stays null and a later call tries again.
     */
    public synchronized void init() {
        if (mThread == null) {
            try {
                mSelector = Selector.open();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            mThread = new Thread(this, "Reactor");
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    public void post(Runnable task) {
        init();
        mTasks.add(task);
        // Makes a blocked select return, so the task runs now rather than at the next I/O event.
        mSelector.wakeup();
    }

    boolean inReactor() {
        return Thread.currentThread() == mThread;
    }

    /**
     * Runs the task now when on the reactor thread, else posts it.
     */
    void run(Runnable task) {
        if (inReactor()) {
            task.run();
        } else {
            post(task);
        }
    }

    SelectionKey register(SelectableChannel channel, int ops, Handler handler) throws IOException {
        return channel.register(mSelector, ops, handler);
    }

    void wakeup() {
        mSelector.wakeup();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Tasks only run after select returns, which is why post has to wake the selector.
                mSelector.select();
                Runnable task;
                while ((task = mTasks.poll()) != null) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        Logger.trace(TAG, e);
                    }
                }
                Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never clears its selected set, so without this removal the key
                    // would be dispatched again next round.
                    it.remove();
                    // Skips a key that an earlier task or handler in the same round cancelled, and
                    // any key whose attachment is not a Handler.
                    if (key.isValid() && key.attachment() instanceof Handler) {
                        try {
                            ((Handler) key.attachment()).onSelected(key);
                        } catch (RuntimeException e) {
                            Logger.trace(TAG, e);
                        }
                    }
                }
            } catch (IOException e) {
                Logger.trace(TAG, e);
            }
        }
    }
}
