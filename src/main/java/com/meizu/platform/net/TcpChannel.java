/*
 * Wraps a non-blocking SocketChannel whose key is registered on the Reactor with this object as
 * handler, and turns the key's events into Callback calls. connect and close run their work on the
 * reactor thread, so socket setup, teardown and every state change happen there. read and write
 * stay on the calling thread: a failure only sets mLost. onSelected turns that into a DISCONNECTED
 * report once the readable and writable callbacks return.
 */
package com.meizu.platform.net;

import com.meizu.platform.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * A non-blocking TCP connection on the Reactor. Connect and close run on the reactor thread; the callback is
 * only called from there, never from the constructor.
 */
public class TcpChannel extends Channel implements Reactor.Handler {
    private static final String TAG = "TcpChannel";

    private final Reactor mReactor;
    private final Callback mCallback;
    /**
     * Volatile so that getState, called from any thread, sees the state the reactor thread last
     * wrote.
     */
    private volatile State mState = State.OPEN;
    private SocketChannel mSocket;
    private SelectionKey mKey;
    private Hop mRemote;
    private Hop mLocal;
    /**
     * Set by a read or write failure or by end of stream. closeSocket clears it so that each
     * connection starts fresh.
     */
    private boolean mLost;

    public TcpChannel(Reactor reactor, Callback callback) {
        mReactor = reactor;
        mCallback = callback;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public void connect(final Hop hop) {
        mReactor.run(new Runnable() {
            @Override
            public void run() {
                // Drops any previous key and socket without reporting a state, so a reconnect
                // starts from nothing.
                closeSocket();
                mRemote = hop;
                mLocal = null;
                try {
                    mSocket = SocketChannel.open();
                    mSocket.configureBlocking(false);
                    setState(State.CONNECTING);
                    // true means the connection finished at once: the key watches for reads and
                    // CONNECTED is reported here. Otherwise the key waits for OP_CONNECT, and
                    // onSelected completes the connection with finishConnect.
                    if (mSocket.connect(new InetSocketAddress(hop.getHost(), hop.getPort()))) {
                        mKey = mReactor.register(mSocket, SelectionKey.OP_READ, TcpChannel.this);
                        connected();
                    } else {
                        mKey = mReactor.register(mSocket, SelectionKey.OP_CONNECT, TcpChannel.this);
                    }
                } catch (IOException | RuntimeException e) {
                    Logger.w(TAG, "[connect] " + hop + " failed: " + e);
                    lost();
                }
            }
        });
    }

    @Override
    public boolean interestOpts(int ops) {
        SelectionKey key = mKey;
        // Returns false before a connection completes and after one is lost. The wakeup makes a
        // select that is already blocked pick up the new interest set.
        if (key == null || !key.isValid() || mState != State.CONNECTED) {
            return false;
        }
        try {
            key.interestOps(ops);
            mReactor.wakeup();
            return true;
        } catch (CancelledKeyException e) {
            return false;
        }
    }

    @Override
    public int read(ByteBuffer buffer) {
        try {
            int n = mSocket.read(buffer);
            // A negative count is end of stream. A count of 0 only means no bytes were available
            // right now.
            if (n < 0) {
                mLost = true;
            }
            return n;
        } catch (IOException | RuntimeException e) {
            mLost = true;
            return -1;
        }
    }

    @Override
    public int write(ByteBuffer buffer) {
        try {
            return mSocket.write(buffer);
        } catch (IOException | RuntimeException e) {
            mLost = true;
            return -1;
        }
    }

    /**
     * A live connection is first reported DISCONNECTED; closing after that (or an unconnected channel)
     * reports CLOSED.
     */
    @Override
    public void close() {
        mReactor.run(new Runnable() {
            @Override
            public void run() {
                State before = mState;
                closeSocket();
                // A CLOSED channel reports nothing. For example, close on a connected channel
                // reports DISCONNECTED, and a second close then reports CLOSED.
                if (before == State.CONNECTING || before == State.CONNECTED) {
                    setState(State.DISCONNECTED);
                } else if (before == State.DISCONNECTED || before == State.OPEN) {
                    setState(State.CLOSED);
                }
            }
        });
    }

    @Override
    public Hop getLocalAddress() {
        return mLocal;
    }

    @Override
    public Hop getRemoteAddress() {
        return mRemote;
    }

    @Override
    public void onSelected(SelectionKey key) {
        // Ignores events for a key that a reconnect or close has already replaced.
        if (key != mKey) {
            return;
        }
        try {
            if (key.isConnectable()) {
                try {
                    // false means the connection is still pending, so the key keeps waiting for
                    // OP_CONNECT. On success, OP_READ replaces the connect interest.
                    if (mSocket.finishConnect()) {
                        key.interestOps(SelectionKey.OP_READ);
                        connected();
                    }
                } catch (IOException e) {
                    Logger.w(TAG, "[connect] " + mRemote + " failed: " + e);
                    lost();
                }
                return;
            }
            if (key.isReadable()) {
                mCallback.onReadable(this);
            }
            // Skips the write callback when the read already hit end of stream, or when the
            // readable callback closed the channel.
            if (!mLost && key.isValid() && key.isWritable()) {
                mCallback.onWritable(this);
            }
        } catch (CancelledKeyException e) {
            mLost = true;
        }
        // The key check means that when a callback itself closed or reconnected the channel, no
        // second DISCONNECTED is reported.
        if (mLost && key == mKey) {
            lost();
        }
    }

    private void connected() {
        java.net.Socket s = mSocket.socket();
        mLocal = new Hop(s.getLocalAddress().getHostAddress(), s.getLocalPort());
        setState(State.CONNECTED);
    }

    private void lost() {
        closeSocket();
        setState(State.DISCONNECTED);
    }

    private void closeSocket() {
        mLost = false;
        if (mKey != null) {
            mKey.cancel();
            mKey = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Logger.trace(TAG, e);
            }
            mSocket = null;
        }
    }

    private void setState(State state) {
        mState = state;
        Logger.d(TAG, "[state] " + mRemote + " " + state);
        // The callback runs synchronously on the reactor thread, after mState already holds the
        // new value.
        mCallback.onStateChanged(this);
    }

    @Override
    public String toString() {
        return "TcpChannel{" + mLocal + " -> " + mRemote + ", " + mState + "}";
    }
}
