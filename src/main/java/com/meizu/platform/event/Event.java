package com.meizu.platform.event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Something that happened, posted through EventCore to the listeners of its id. Events are sticky unless
 * told otherwise: EventCore keeps the last data of a sticky event and hands it to listeners that come later.
 */
public abstract class Event<T> {
    private final String mName;
    private T mData;
    private boolean mSticky = true;

    public Event(String name) {
        mName = name;
    }

    public abstract int getId();

    public T getData() {
        return mData;
    }

    public Event<T> setData(T data) {
        mData = data;
        return this;
    }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
    }

    public boolean isSticky() {
        return mSticky;
    }

    @Override
    public String toString() {
        return mName + "{id=" + getId() + ", data=" + mData + "}";
    }

    /**
     * Hands out the event ids, unique in the process.
     */
    public static class Generator {
        private static final AtomicInteger sNext = new AtomicInteger(1);

        public static int generate() {
            return sNext.getAndIncrement();
        }
    }
}
