/*
 * Event posted by TransactionHandler for each heartbeat: an RX event when a PING frame arrives,
 * and a TX event from the write callback of an outgoing PING, each carrying a direction and an ok
 * flag.
 */
package com.meizu.nebula.transaction;

import com.meizu.platform.event.Event;

/**
 * 每次收发心跳包时产生此消息
 */
public class HeartbeatPkgEvent extends Event<HeartbeatPkgEvent.HeartbeatData> {
    public static final int eventId = Generator.generate();

    public HeartbeatPkgEvent() {
        super("HeartbeatPkgEvent");
        // Marked non-sticky, unlike ChannelStateEvent, which leaves the Event default as it is.
        setSticky(false);
    }

    public static class HeartbeatData {
        public enum Direction {
            TX,RX
        }
        private Direction mType;
        private boolean mOk;

        public HeartbeatData(Direction type, boolean ok) {
            mType = type;
            mOk = ok;
        }

        public Direction getType() {
            return mType;
        }

        public boolean getOk() {
            return mOk;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "mType=" + mType +
                    ", mOk=" + mOk +
                    '}';
        }
    }

    @Override
    public int getId() {
        return eventId;
    }
}
