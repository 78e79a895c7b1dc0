package com.meizu.nebula.serviceable;

import com.meizu.platform.event.Event;

/**
 * Asks the Redirector to fetch the server configuration again (bad auth rule, forced by the server).
 */
public class RequestRedirectEvent extends Event<Object> {
    public static final int eventId = Generator.generate();

    public RequestRedirectEvent() {
        super("RequestRedirectEvent");
        setSticky(false);
    }

    @Override
    public int getId() {
        return eventId;
    }
}
