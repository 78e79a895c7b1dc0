/*
 * Keeps the connection alive with pings whose period adapts to how long the link survives idle. A
 * true AuthEvent schedules an alarm; when it fires, it posts HeartbeatTimerEvent and arms a
 * 6-second timeout. An ok RX HeartbeatPkgEvent counts as a pong: it cancels the timeout, may widen
 * the interval and schedules the next ping. A timeout resends once and then shrinks the interval;
 * a disconnect shrinks it too and stops all alarms. The interval, in seconds between mMinInterval
 * and mMaxInterval, is published as a HeartbeatEvent only when the posted state changes.
 */
package com.meizu.nebula.serviceable;

import android.app.AlarmManager;
import android.content.Context;
import android.text.TextUtils;

import com.meizu.nebula.transaction.ChannelStateEvent;
import com.meizu.nebula.transaction.HeartbeatPkgEvent;
import com.meizu.platform.base.AlarmWrapper;
import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.event.Serviceable;
import com.meizu.platform.net.Channel;
import com.meizu.platform.util.Logger;
import com.meizu.platform.util.Reflector;
import com.meizu.platform.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class HeartbeatService extends Serviceable implements Listener {
    private static HeartbeatService sHeartbeatService;

    /**
     * Guards startHeartbeat and stopHeartbeat, so repeated auth successes or disconnects neither
     * schedule twice nor cancel twice.
     */
    private boolean mStarted;
    /**
     * Set on start and on each pong; the timeout task uses it to allow one resend before it treats
     * the ping as lost.
     */
    private boolean mWaitingPong;
    /**
     * Turned off once reflective alarm listing fails; nothing in this class sets it back.
     */
    private boolean mAlarmSupported = true;

    private int mPingCount;
    private int mMinInterval;
    private int mMaxInterval;
    /**
     * In seconds; every shrink clamps it to at least mMinInterval.
     */
    private int mInterval;

    /**
     * Holds the HeartbeatData defaults, so the first postState compares against them.
     */
    private HeartbeatEvent.HeartbeatData mLastData = new HeartbeatEvent.HeartbeatData();

    /**
     * Random offset in minutes, from -40 to 39, applied to the day-start boundary of the night
     * window.
     */
    private static int sModeNightOffset = 0;

    private String mHeartbeatTimerId;
    private String mPingTimerId;
    private AlarmWrapper mAlarm;

    /**
     * Runs when an interval ends: it asks for a ping and arms the pong timeout.
     */
    private Runnable mSendPingTask = new Runnable() {
        @Override
        public void run() {
            mEventCore.post(new HeartbeatTimerEvent());
            mPingTimerId = mAlarm.schedule(6000L, mTimeoutTask, false, true);
        }
    };

    private Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // On the first timeout after a pong, the flag is cleared and the ping is resent with
            // another 6-second timeout.
            if (mWaitingPong) {
                mWaitingPong = false;
                mEventCore.post(new HeartbeatTimerEvent());
                mPingTimerId = mAlarm.schedule(6000L, mTimeoutTask, false, true);
            } else {
                // no pong after the retry: reset the bounds and shorten the interval
                mPingCount = 0;
                mMaxInterval = 890;
                mMinInterval = 180;
                // Large step on the reset bounds is (890-180)>>2 = 177, so an interval of 345
                // drops to 168 and is clamped to 180.
                mInterval -= getLargeStep();
                if (mInterval < mMinInterval) {
                    mInterval = mMinInterval;
                }

                postState(false);
            }
        }
    };

    private HeartbeatService(EventCore eventCore) {
        super("Heartbeat", eventCore);

        mAlarm = new AlarmWrapper(mEventCore.getContext(), "com.meizu.nebula.Ping");

        mPingCount = 0;
        mMaxInterval = 890;
        mMinInterval = 180;
        // Initial interval is 180 + (710>>3 = 88) = 268 seconds.
        mInterval = mMinInterval + getSmallStep();

        Random generator = new Random();
        sModeNightOffset = generator.nextInt(80) - 40;

        logIntervals();
    }

    public static synchronized HeartbeatService getInstance(EventCore eventCore) {
        if (sHeartbeatService == null) {
            sHeartbeatService = new HeartbeatService(eventCore);
        }

        return sHeartbeatService;
    }

    private void logIntervals() {
        Logger.d(mTag, "[showIntervals] mInterval = " + mInterval + "; mMinInterval = " + mMinInterval + "; mMaxInterval = " + mMaxInterval + "; mModeNightOffset = " + sModeNightOffset);
    }

    private int getSmallStep() {
        // One eighth of the gap between the bounds; it is zero once the bounds are within 8
        // seconds of each other.
        return Math.abs(mMaxInterval - mMinInterval) >> 3;
    }

    private int getLargeStep() {
        return Math.abs(mMaxInterval - mMinInterval) >> 2;
    }

    /**
     * Night mode is on when Utility's test check passes, or when the KeepAlive config enables it
     * and the clock falls outside the day span. With night hour 23 and day hour 7, night runs from
     * 23:00 to 07:00 plus the offset. With night hour 1 and day hour 8, it runs from 01:00 to
     * 08:00 plus the offset.
     */
    public static boolean isInNightWindow() {
        boolean isModeNight = Utility.isChinaMobileTest();
        if (!isModeNight) {
            Redirector.KeepAliveEvent.KeepAliveConfig data = (Redirector.KeepAliveEvent.KeepAliveConfig) EventCore.get().getEventData(Redirector.KeepAliveEvent.eventId);
            if (data != null && data.isNightMode()) {
                isModeNight = true;

                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                if (data.getHourOfNight() > data.getHourOfDay()) {
                    if (hour < data.getHourOfNight() && (cal.get(Calendar.MINUTE) + hour * 60) >= data.getHourOfDay() * 60 + sModeNightOffset) {
                        isModeNight = false;
                    }
                } else {
                    if (hour < data.getHourOfNight() || (cal.get(Calendar.MINUTE) + hour * 60) >= data.getHourOfDay() * 60 + sModeNightOffset) {
                        isModeNight = false;
                    }
                }
            }
        }

        return isModeNight;
    }

    /**
     * Returns mInterval unless the loop below replaces it with a listed trigger time; once alarm
     * listing is unsupported, the lookup is skipped.
     */
    private int nextIntervalSeconds() {
        long adjusted = mInterval;
        if (mAlarmSupported) {
            List<Long> startTimes = getAlarmList(mEventCore.getContext(), mInterval, mInterval / 3, mInterval / 12);
            if (startTimes.size() > 0) {
                long minDiff = 0;

                for (int i = 0; i < startTimes.size(); i++) {
                    long diff = Math.abs(mInterval - startTimes.get(i));
                    if (minDiff > diff) {
                        adjusted = startTimes.get(i);
                        minDiff = diff;
                    }
                }
            }
        }

        return (int) adjusted;
    }

    /**
     * Calls AlarmManager's getAlarmList by reflection and reads each entry's getTriggerTime, but
     * only when AlarmManager declares a nested class named AlarmClockInfo. A failed call, or any
     * entry whose trigger time cannot be read, clears mAlarmSupported.
     */
    private List<Long> getAlarmList(Context context, long triggerAtMillis, long windowMillis, long intervalMillis) {
        List<Long> startTimes = new ArrayList<>();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Reflector.Result result = Reflector.from(alarmManager)
                                            .setMethodName("getAlarmList")
                                            .setArgs(new Object[]{triggerAtMillis, windowMillis, intervalMillis})
                                            .invoke();
        if (result.ok) {
            Class[] classes = alarmManager.getClass().getDeclaredClasses();
            for (Class clazz : classes) {
                if ("AlarmClockInfo".equals(clazz.getSimpleName())) {

                    List<Object> alarmList = (List<Object>) result.value;
                    if (alarmList != null) {
                        for (Object alarm : alarmList) {
                            Reflector.Result tr = Reflector.from(alarm).setMethodName("getTriggerTime").invoke();
                            if (tr.ok) {
                                startTimes.add((Long) tr.value);
                            } else {
                                mAlarmSupported = false;
                            }
                        }
                    }

                    break;
                }
            }
        } else {
            mAlarmSupported = false;
        }

        if (startTimes.size() == 0) {
            Logger.w(mTag, "[getAlarmList] no alain times");
        }

        return startTimes;
    }

    /**
     * Dedupes on minutes, night flag and ok, so listeners such as AuthService get a new event only
     * when one of them changes.
     */
    private void postState(boolean ok) {
        HeartbeatEvent.HeartbeatData data = new HeartbeatEvent.HeartbeatData();
        data.mInterval = getIntervalMinutes();
        data.mIsModeNight = isInNightWindow();
        data.mOK = ok;

        if(!data.equals(mLastData)) {
            mLastData = data;
            mEventCore.post(new HeartbeatEvent().setData(mLastData));
        }
    }

    private void onPongReceived() {
        mAlarm.cancel(mPingTimerId);

        mWaitingPong = true;

        mPingCount++;
        // Pongs needed before widening scale with the interval, using integer division: 268/100*2
        // = 4, 345/100*2 = 6.
        if (mPingCount >= mInterval / 100 * 2) {
            mPingCount = 0;
            int step = getSmallStep();

            // The interval that just held up becomes the new lower bound.
            mMinInterval = mInterval;

            // With bounds 268..890 the step is 77, moving the interval to 345. When the step is
            // zero or the maximum is reached, the maximum moves halfway toward 890 (500 becomes
            // 695) and the interval grows by the new small step.
            if (step != 0 && mInterval < mMaxInterval) {
                mInterval += step;
            } else {
                int maxTarget = 890;
                mMaxInterval += Math.abs(maxTarget - mMaxInterval) >> 1;
                mInterval += getSmallStep();
            }

            logIntervals();
        }

        // Rescheduled after every pong, whether or not the interval changed.
        mHeartbeatTimerId = mAlarm.schedule(nextIntervalSeconds() * 1000, mSendPingTask, !isInNightWindow(), true);

        postState(true);
    }

    /**
     * The failing interval becomes the upper bound, and the step is taken before that, from the
     * old bounds: with max 890 and interval 345 the step is 177, giving 168, which is clamped to
     * 180.
     */
    private void onDisconnected() {
        mMinInterval = 180;

        int step = getLargeStep();
        mMaxInterval = mInterval;

        if (step == 0) {
            mInterval = mMinInterval;
        } else {
            mInterval -= step;

            if (mInterval < mMinInterval) {
                mInterval = mMinInterval;
            }
        }

        logIntervals();
    }

    private void startHeartbeat() {
        if (!mStarted) {
            Logger.d(mTag, "[start]");

            // Set so the first timeout resends once before giving up.
            mWaitingPong = true;

            mHeartbeatTimerId = mAlarm.schedule(nextIntervalSeconds() * 1000, mSendPingTask, !isInNightWindow(), true);

            mStarted = true;
        }
    }

    private void stopHeartbeat() {
        if (mStarted) {
            Logger.d(mTag, "[stop]");

            mStarted = false;

            if (!TextUtils.isEmpty(mPingTimerId)) {
                mAlarm.cancel(mPingTimerId);
            }

            if (!TextUtils.isEmpty(mHeartbeatTimerId)) {
                mAlarm.cancel(mHeartbeatTimerId);
            }

            // Cancels the two known ids, then everything else scheduled through this wrapper.
            mAlarm.cancelAll();
        }
    }

    /**
     * Fixed 15 minutes at night; otherwise (interval + small step + 20) / 60 + 1, so 268 s with
     * step 88 gives 376/60 + 1 = 7.
     */
    private int getIntervalMinutes() {
        if (isInNightWindow()) {
            return 15;
        } else {
            return (mInterval + getSmallStep() + 20) / 60 + 1;
        }
    }

    @Override
    public void onStart() {
        mEventCore.registerListener(AuthService.AuthEvent.ID, this);
        mEventCore.registerListener(ChannelStateEvent.eventId, this);
        mEventCore.registerListener(HeartbeatPkgEvent.eventId, this);

        // Publishes the starting state at once; 7 minutes differs from the default 180, so it is
        // posted.
        postState(true);
    }

    @Override
    public void onStop() {
        mEventCore.unregisterListener(HeartbeatPkgEvent.eventId, this);
        mEventCore.unregisterListener(ChannelStateEvent.eventId, this);
        mEventCore.unregisterListener(AuthService.AuthEvent.ID, this);
    }

    @Override
    public void onEvent(Event<?> event) {
        if (event.getId() == AuthService.AuthEvent.ID) {
            if (event.getData() != null && (Boolean) event.getData()) {
                Logger.i(mTag, "auth success start heartbeat");
                startHeartbeat();
            }
        } else if (event.getId() == ChannelStateEvent.eventId) {
            // Shrinks the interval before stopping, so the next session starts with a shorter
            // period.
            if (event.getData() == Channel.State.DISCONNECTED) {
                onDisconnected();
                stopHeartbeat();
            }
        } else if (event.getId() == HeartbeatPkgEvent.eventId) {
            HeartbeatPkgEvent.HeartbeatData pingData = (HeartbeatPkgEvent.HeartbeatData) event.getData();

            if (pingData.getType() == HeartbeatPkgEvent.HeartbeatData.Direction.RX) {
                if (pingData.getOk()) {
                    onPongReceived();
                }
            } else if (pingData.getType() == HeartbeatPkgEvent.HeartbeatData.Direction.TX) {
                // A failed send cancels both alarms but leaves mStarted set, so startHeartbeat
                // does nothing until a disconnect runs stopHeartbeat.
                if (!pingData.getOk()) {
                    mAlarm.cancel(mHeartbeatTimerId);
                    mAlarm.cancel(mPingTimerId);
                }
            }
        }
    }

    public static class HeartbeatEvent extends Event<HeartbeatEvent.HeartbeatData> {
        public static final int ID = Generator.generate();

        public HeartbeatEvent() {
            super("HeartbeatEvent");
        }

        @Override
        public int getId() {
            return ID;
        }

        /**
         * Payload of HeartbeatEvent; postState fills mInterval with minutes from
         * getIntervalMinutes, and the constructor defaults only serve as the first comparison in
         * postState.
         */
        public static class HeartbeatData {
            int mInterval;
            boolean mIsModeNight;
            boolean mOK;

            public HeartbeatData() {
                mInterval = 180;
                mIsModeNight = false;
                mOK = true;
            }

            public int getInterval() {
                return mInterval;
            }

            public boolean isOk() {
                return mOK;
            }

            /**
             * Compares all three fields; postState relies on this to skip unchanged states.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                HeartbeatData data = (HeartbeatData) o;

                if (mInterval != data.mInterval) return false;
                if (mIsModeNight != data.mIsModeNight) return false;
                return mOK == data.mOK;

            }

            @Override
            public String toString() {
                return "Data{" +
                        "mInterval=" + mInterval +
                        ", mIsModeNight=" + mIsModeNight +
                        ", mOK=" + mOK +
                        '}';
            }
        }
    }

    /**
     * Non-sticky trigger posted each time a ping should go out, including the single resend after
     * a timeout.
     */
    public static class HeartbeatTimerEvent extends Event {
        public static final int ID = Generator.generate();

        public HeartbeatTimerEvent() {
            super("HeartbeatTimerEvent");

            setSticky(false);
        }

        @Override
        public int getId() {
            return ID;
        }
    }
}
