/*
 * Carries a Channel.State through the event core; TransactionHandler.handleState posts one for
 * each channel state change it is given.
 */
package com.meizu.nebula.transaction;

import com.meizu.platform.event.Event;
import com.meizu.platform.net.Channel;

/**
 * channel状态改变事件
 */
public class ChannelStateEvent extends Event<Channel.State>{
    /**
     * Assigned once per class load from Generator.generate() and returned by getId.
     */
    public static final int eventId = Generator.generate();

    public ChannelStateEvent() {
        super("ChannelStateEvent");
    }

    @Override
    public int getId() {
        return eventId;
    }
}
