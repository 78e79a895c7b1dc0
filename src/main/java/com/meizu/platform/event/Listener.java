/*
 * Callback run on the event thread for each delivered event.
 */
package com.meizu.platform.event;

public interface Listener {
    void onEvent(Event<?> event);
}
