/*
 * Sliding one-minute rate limiter keyed by string: register sets a key's limit, and invoke records
 * each allowed call's time and drops entries a minute old.
 */
package com.meizu.platform.base;

import android.os.SystemClock;

import com.meizu.platform.event.EventCore;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Rate gate for repeated actions: a key registered with n lets at most n invocations through in any minute;
 * keys never registered always pass.
 */
public class AndroidInterceptor {
    private static final long WINDOW_MS = 60 * 1000L;
    private static AndroidInterceptor sInstance;

    private final Map<String, Integer> mLimits = new HashMap<>();
    private final Map<String, LinkedList<Long>> mCalls = new HashMap<>();

    public static synchronized AndroidInterceptor get(EventCore eventCore) {
        if (sInstance == null) {
            sInstance = new AndroidInterceptor();
        }
        return sInstance;
    }

    public synchronized void register(String key, int maxPerWindow) {
        mLimits.put(key, maxPerWindow);
        if (!mCalls.containsKey(key)) {
            mCalls.put(key, new LinkedList<Long>());
        }
    }

    public synchronized boolean invoke(String key) {
        Integer limit = mLimits.get(key);
        if (limit == null) {
            return true;
        }
        long now = SystemClock.elapsedRealtime();
        LinkedList<Long> calls = mCalls.get(key);
        // Example with limit 3: calls at 0, 10 and 20 s pass, and one at 30 s is refused and not
        // recorded. A call at 60 s passes because the 0 s entry has aged out.
        while (!calls.isEmpty() && now - calls.peekFirst() >= WINDOW_MS) {
            calls.pollFirst();
        }
        // A limit of 0 or less refuses every call.
        if (calls.size() >= limit) {
            return false;
        }
        calls.addLast(now);
        return true;
    }
}
