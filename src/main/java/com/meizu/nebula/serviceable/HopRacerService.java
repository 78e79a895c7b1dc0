/*
 * Listens on the event core for host lists and channel state. Each non-empty host list starts a
 * race: one thread per hop tries a socket connect with a 5-second timeout. An AtomicBoolean lets
 * exactly one thread decide the winner, which is the first hop to connect or, once every probe has
 * failed, the list's first hop. The choice is posted back to the event core, which stores it in
 * mSelected and posts a SelectHopEvent. A later CONNECTED state clears that selection's
 * reconnectImmediately flag.
 */
package com.meizu.nebula.serviceable;

import com.meizu.nebula.transaction.ChannelStateEvent;
import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.event.Serviceable;
import com.meizu.platform.net.Channel;
import com.meizu.platform.net.Hop;
import com.meizu.platform.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Picks the server to connect to from the Redirector's list: a test connect to every hop at once, the first
 * to answer wins (the first of the list when none answers). A forced list asks for an immediate reconnect,
 * which is cleared once connected.
 */
public class HopRacerService extends Serviceable implements Listener {
    private static final int RACE_TIMEOUT_MS = 5000;
    private static HopRacerService sInstance;

    /**
     * The last posted selection. It is the same object the SelectHopEvent carried, so clearing its
     * flag here is visible to anyone still holding that event's data.
     */
    private SelectHopEvent.SelectHopData mSelected;

    private HopRacerService(EventCore eventCore) {
        super("HopRacerService", eventCore);
    }

    public static synchronized HopRacerService getInstance(EventCore eventCore) {
        if (sInstance == null) {
            sInstance = new HopRacerService(eventCore);
        }
        return sInstance;
    }

    @Override
    public void onStart() {
        mEventCore.registerListener(Redirector.HostListEvent.eventId, this);
        mEventCore.registerListener(ChannelStateEvent.eventId, this);
    }

    @Override
    public void onStop() {
        mEventCore.unregisterListener(ChannelStateEvent.eventId, this);
        mEventCore.unregisterListener(Redirector.HostListEvent.eventId, this);
    }

    @Override
    public void onEvent(Event<?> event) {
        if (event.getId() == Redirector.HostListEvent.eventId) {
            Redirector.HostListEvent.HostListData data = (Redirector.HostListEvent.HostListData) event.getData();
            // Null or empty lists are ignored: no race runs, and the previous selection stays.
            if (data != null && data.hopList != null && !data.hopList.isEmpty()) {
                // A private copy keeps the threads' reads of size() and get(0) independent of
                // later changes to the event's list.
                race(new ArrayList<Hop>(data.hopList), data.force);
            }
        } else if (event.getId() == ChannelStateEvent.eventId) {
            // Only clears the flag. The selected hop stays until the next host list.
            if (event.getData() == Channel.State.CONNECTED && mSelected != null) {
                mSelected.reconnectImmediately = false;
            }
        }
    }

    private void race(final ArrayList<Hop> hops, final boolean force) {
        // Each race gets its own flag and counter, so two overlapping races can each post a
        // selection; the later post ends up in mSelected.
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicInteger failed = new AtomicInteger();
        for (final Hop hop : hops) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = false;
                    Socket socket = new Socket();
                    try {
                        // A hop that does not accept the connection within 5000 ms counts as
                        // failed.
                        socket.connect(new InetSocketAddress(hop.getHost(), hop.getPort()), RACE_TIMEOUT_MS);
                        ok = true;
                    } catch (Exception e) {
                        Logger.w(mTag, "[race] " + hop + " " + e);
                    } finally {
                        try {
                            // The probe only tests reachability, so the socket is closed whether
                            // or not the connect succeeded.
                            socket.close();
                        } catch (IOException e) {
                            // the probe is over either way
                        }
                    }
                    // compareAndSet lets only the first successful probe select. Hops that connect
                    // later are dropped.
                    if (ok && done.compareAndSet(false, true)) {
                        select(hop, force);
                    } else if (!ok && failed.incrementAndGet() == hops.size() && done.compareAndSet(false, true)) {
                        select(hops.get(0), force);
                    }
                }
            }, "HopRacer").start();
        }
    }

    private void select(final Hop hop, final boolean force) {
        // Hands the update to the event core instead of doing it on the probe thread.
        mEventCore.post(new Runnable() {
            @Override
            public void run() {
                mSelected = new SelectHopEvent.SelectHopData(hop, force);
                Logger.i(mTag, "[select] " + mSelected);
                // The event carries the very object stored in mSelected.
                mEventCore.post(new SelectHopEvent().setData(mSelected));
            }
        });
    }

    public static class SelectHopEvent extends Event<SelectHopEvent.SelectHopData> {
        public static final int ID = Generator.generate();

        public SelectHopEvent() {
            super("SelectHopEvent");
        }

        @Override
        public int getId() {
            return ID;
        }

        public static class SelectHopData {
            private final Hop mHop;
            /**
             * Public and mutable so the service can clear it once the channel connects.
             */
            public boolean reconnectImmediately;

            /**
             * The host list's force flag becomes reconnectImmediately.
             */
            public SelectHopData(Hop hop, boolean reconnectImmediately) {
                mHop = hop;
                this.reconnectImmediately = reconnectImmediately;
            }

            public Hop getHop() {
                return mHop;
            }

            @Override
            public String toString() {
                return "SelectHopData{" + mHop + ", reconnectImmediately=" + reconnectImmediately + "}";
            }
        }
    }
}
