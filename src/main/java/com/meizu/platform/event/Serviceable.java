package com.meizu.platform.event;

/**
 * A part that EventCore loads and starts; it talks to the others through events.
 */
public abstract class Serviceable {
    protected EventCore mEventCore;
    protected String mTag;

    public Serviceable(String name, EventCore eventCore) {
        mTag = name;
        mEventCore = eventCore;
    }

    public abstract void onStart();

    public abstract void onStop();
}
