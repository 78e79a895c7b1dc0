/*
 * Holds at most one page-side event listener per handler. listen replaces it and then runs the
 * onListen hook, removeListen clears it and runs onRemoveListen, and onEvent forwards a value to
 * it; all three lock the handler instance.
 */
package com.meizu.hybrid.event;

import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.EventListener;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.HandlerMethodInfo;

public class EventBase extends BaseUrlHandler {

    protected HandlerMethodInfo.EventSourceListener mListener;

    @HandlerMethod
    public final synchronized void listen(@EventListener HandlerMethodInfo.EventSourceListener listener) {
        mListener = listener;
        onListen();
    }

    @HandlerMethod
    public final synchronized void removeListen() {
        mListener = null;
        onRemoveListen();
    }

    /**
     * Returns true only when a listener existed and was given the value, so callers can tell
     * whether the event was consumed.
     */
    protected final synchronized boolean onEvent(Object value) {
        boolean result = false;
        if (mListener != null) {
            mListener.onEvent(value);
            result = true;
        }
        return result;
    }

    protected void onListen() {
    }

    protected void onRemoveListen() {
    }
}
