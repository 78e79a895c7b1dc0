package com.meizu.platform.net;

import java.nio.ByteBuffer;

/**
 * A connection driven by the Reactor: it reports state changes and read/write readiness to its callback.
 * OPEN (new) -> CONNECTING -> CONNECTED; a lost connection becomes DISCONNECTED, a closed one CLOSED.
 */
public abstract class Channel {
    public enum State {
        OPEN, CONNECTING, CONNECTED, DISCONNECTED, CLOSED
    }

    public interface Callback {
        void onStateChanged(Channel channel);

        void onReadable(Channel channel);

        void onWritable(Channel channel);
    }

    public abstract State getState();

    /**
     * @param ops SelectionKey interest bits (read 1, write 4)
     */
    public abstract boolean interestOpts(int ops);

    /**
     * @return bytes read, or -1 at end of stream or on error
     */
    public abstract int read(ByteBuffer buffer);

    /**
     * @return bytes written, or -1 on error
     */
    public abstract int write(ByteBuffer buffer);

    public abstract void close();

    public abstract void connect(Hop hop);

    public abstract Hop getLocalAddress();

    public abstract Hop getRemoteAddress();
}
