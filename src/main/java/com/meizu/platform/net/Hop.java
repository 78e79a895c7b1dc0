package com.meizu.platform.net;

/**
 * A server address: host name or IP and port.
 */
public class Hop {
    private final String mHost;
    private final int mPort;

    public Hop(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return mHost + ":" + mPort;
    }
}
