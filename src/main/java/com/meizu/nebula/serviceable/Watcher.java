/*
 * Produces a WatcherTimerEvent once a minute from an alarm, plus one more each time a
 * SelectHopEvent arrives, so listeners can check the connection on a steady beat. The alarm fires
 * on the main thread through mTick, and tick re-arms it after posting, so one alarm stays pending
 * while the service is started.
 */
package com.meizu.nebula.serviceable;

import com.meizu.platform.base.AlarmWrapper;
import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.event.Serviceable;

/**
 * Ticks once a minute (and at once when a server is selected) so the agent connects, or reconnects a
 * dropped connection.
 */
public class Watcher extends Serviceable implements Listener {
    static final long PERIOD_MS = 60 * 1000L;
    private static Watcher sInstance;

    private AlarmWrapper mAlarm;
    private String mTimerId;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    private Watcher(EventCore eventCore) {
        super("Watcher", eventCore);
    }

    public static synchronized Watcher getInstance(EventCore eventCore) {
        if (sInstance == null) {
            sInstance = new Watcher(eventCore);
        }
        return sInstance;
    }

    @Override
    public void onStart() {
        mAlarm = new AlarmWrapper(mEventCore.getContext(), "com.meizu.nebula.Watcher");
        mEventCore.registerListener(HopRacerService.SelectHopEvent.ID, this);
        // Non-wakeup and exact: the alarm fires on time while the device is awake, and otherwise
        // at its next wake.
        mTimerId = mAlarm.schedule(PERIOD_MS, mTick, false, true);
    }

    @Override
    public void onStop() {
        mEventCore.unregisterListener(HopRacerService.SelectHopEvent.ID, this);
        mAlarm.cancelAll();
    }

    @Override
    public void onEvent(Event<?> event) {
        if (event.getId() == HopRacerService.SelectHopEvent.ID) {
            // Posts at once without touching the alarm, so the next tick still comes on the old
            // schedule.
            mEventCore.post(new WatcherTimerEvent());
        }
    }

    private void tick() {
        // AlarmWrapper has already dropped the id of an alarm that fired, so this cancel does
        // nothing then; it only matters if tick runs while an alarm is still pending.
        mAlarm.cancel(mTimerId);
        mEventCore.post(new WatcherTimerEvent());
        mTimerId = mAlarm.schedule(PERIOD_MS, mTick, false, true);
    }

    public static class WatcherTimerEvent extends Event<Object> {
        public static final int eventId = Generator.generate();

        public WatcherTimerEvent() {
            super("WatcherTimerEvent");
            setSticky(false);
        }

        @Override
        public int getId() {
            return eventId;
        }
    }
}
