/*
 * Single-threaded publish/subscribe hub shared by the services. Every registerListener,
 * unregisterListener, post and loadService call only queues a task, and one daemon thread runs the
 * tasks in submission order, so listener calls and service starts never overlap. Sticky event data
 * is stored per id before delivery and replayed to each listener that registers for that id later.
 */
package com.meizu.platform.event;

import android.content.Context;

import com.meizu.platform.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The process's event bus. Posts, listener changes and service starts all run in order on one event thread;
 * the last data of each sticky event is kept and replayed to listeners that register later.
 */
public class EventCore {
    private static final String TAG = "EventCore";
    private static EventCore sEventCore;

    private final ExecutorService mThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "EventCore");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Touched only from tasks on the event thread, so it needs no lock.
     */
    private final Map<Integer, List<Listener>> mListeners = new HashMap<>();
    /**
     * Synchronized because getEventData reads it from any thread while the event thread writes it.
     */
    private final Map<Integer, Object> mStickyData = Collections.synchronizedMap(new HashMap<Integer, Object>());
    private final List<Serviceable> mServices = new ArrayList<>();
    private volatile Context mContext;

    public static synchronized EventCore get() {
        if (sEventCore == null) {
            sEventCore = new EventCore();
        }
        return sEventCore;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerListener(final int id, final Listener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<Listener> list = mListeners.get(id);
                if (list == null) {
                    list = new ArrayList<>();
                    mListeners.put(id, list);
                }
                // A listener registered twice for one id is kept once and gets the replay only the
                // first time.
                if (!list.contains(listener)) {
                    list.add(listener);
                    if (mStickyData.containsKey(id)) {
                        final Object data = mStickyData.get(id);
                        // The replay is a new anonymous event carrying the original id and data,
                        // not the posted object, so listeners should rely only on getId and
                        // getData.
                        deliver(listener, new Event<Object>("Sticky") {
                            @Override
                            public int getId() {
                                return id;
                            }
                        }.setData(data));
                    }
                }
            }
        });
    }

    public void unregisterListener(final int id, final Listener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<Listener> list = mListeners.get(id);
                if (list != null) {
                    list.remove(listener);
                }
            }
        });
    }

    public void post(final Event<?> event) {
        post(new Runnable() {
            @Override
            public void run() {
                // The stored data is replaced even when it is null, and that null is what later
                // listeners are replayed.
                if (event.isSticky()) {
                    mStickyData.put(event.getId(), event.getData());
                }
                List<Listener> list = mListeners.get(event.getId());
                if (list != null) {
                    // Listeners receive the event one after another, in registration order, on the
                    // event thread.
                    for (Listener listener : new ArrayList<>(list)) {
                        deliver(listener, event);
                    }
                }
            }
        });
    }

    /**
     * A RuntimeException from the task is logged and swallowed, so the single event thread
     * survives and later tasks still run.
     */
    public void post(final Runnable task) {
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.trace(TAG, e);
                }
            }
        });
    }

    /**
     * The last data posted by a sticky event of this id, or null.
     */
    public Object getEventData(int id) {
        return mStickyData.get(id);
    }

    public void loadService(final Serviceable service) {
        post(new Runnable() {
            @Override
            public void run() {
                // A service loaded twice is started only once; onStart runs on the event thread.
                if (!mServices.contains(service)) {
                    mServices.add(service);
                    service.onStart();
                }
            }
        });
    }

    /**
     * Catching per listener means one failing listener does not stop delivery to the rest.
     */
    private void deliver(Listener listener, Event<?> event) {
        try {
            listener.onEvent(event);
        } catch (RuntimeException e) {
            Logger.trace(TAG, e);
        }
    }
}
