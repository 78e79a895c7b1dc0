/*
 * Loads the push configuration from an HTTP endpoint and turns it into three events on the
 * EventCore bus: the host list, the MD5_DAA rule and the keep-alive window. onStart replays the
 * cached JSON through apply, then fetch downloads a fresh copy on its own thread. The body is
 * handed back to the event thread, where apply parses and posts it, and only a body that parsed is
 * written to the cache. A RequestRedirectEvent, such as the one posted after a refused auth,
 * starts another fetch.
 */
package com.meizu.nebula.serviceable;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.event.Serviceable;
import com.meizu.platform.net.Hop;
import com.meizu.platform.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the push server configuration from the redirect server: the push servers to connect to, the
 * MD5_DAA auth rule and salt, and the night keep-alive window. The last answer is kept in the "redirect_cache"
 * preferences and posted at start, before a new fetch; a RequestRedirectEvent fetches again.
 */
public class Redirector extends Serviceable implements Listener {
    static final String REDIRECT_URL = "http://push.example/nebula/redirect";
    /**
     * Preferences key holding the raw JSON of the last configuration that apply accepted.
     */
    private static final String KEY_CONFIG = "redirect_config";
    private static Redirector sInstance;

    /**
     * Set in onStart before the first fetch; the fetch callback writes each accepted body here.
     */
    private SharedPreferences mPreferences;

    private Redirector(EventCore eventCore) {
        super("Redirector", eventCore);
    }

    public static synchronized Redirector getInstance(EventCore eventCore) {
        if (sInstance == null) {
            sInstance = new Redirector(eventCore);
        }
        return sInstance;
    }

    @Override
    public void onStart() {
        mEventCore.registerListener(RequestRedirectEvent.eventId, this);
        mPreferences = mEventCore.getContext().getSharedPreferences("redirect_cache", Context.MODE_PRIVATE);
        String cached = mPreferences.getString(KEY_CONFIG, null);
        // The cached body is applied first so listeners get the last known hosts, rule and window
        // without waiting for the network; isEmpty covers both a missing key (null) and an empty
        // string.
        if (!TextUtils.isEmpty(cached)) {
            apply(cached);
        }
        // Fetches even when a cache exists, so a stale configuration is replaced once the server
        // answers.
        fetch();
    }

    @Override
    public void onStop() {
        mEventCore.unregisterListener(RequestRedirectEvent.eventId, this);
    }

    @Override
    public void onEvent(Event<?> event) {
        if (event.getId() == RequestRedirectEvent.eventId) {
            fetch();
        }
    }

    /**
     * Each call starts its own thread because the network work must stay off the event thread; two
     * quick requests start two threads, and each applies its own answer in the order the answers
     * reach the bus.
     */
    private void fetch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    conn = (HttpURLConnection) new URL(REDIRECT_URL).openConnection();
                    // Connect and read each give up after 10 s. The timeout surfaces as an
                    // exception that is only logged, so the current configuration stays in place.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Any status but 200 ends the attempt without posting or caching anything; the
                    // finally block still disconnects.
                    if (conn.getResponseCode() != 200) {
                        Logger.w(mTag, "[fetch] http " + conn.getResponseCode());
                        return;
                    }
                    in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop. The whole body is
                    // gathered before decoding, so a multi-byte UTF-8 character split across two
                    // reads still decodes correctly.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    final String config = out.toString("UTF-8");
                    // Parsing and the cache write move onto the event thread, so apply and
                    // mPreferences are used on the same thread as the replay in onStart.
                    mEventCore.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a body that apply accepted replaces the cache, so a malformed
                            // answer leaves the last good configuration for the next start.
                            if (apply(config)) {
                                mPreferences.edit().putString(KEY_CONFIG, config).apply();
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.w(mTag, "[fetch] " + e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "Redirector").start();
    }

    /**
     * Parses one configuration body and posts its events, returning true only when the hosts array
     * and every entry in it parsed. Example: {"hosts":[{"ip":"h1","port":"5224"}]} posts one
     * HostListEvent holding Hop(h1, 5224) and posts no rule or keep-alive event.
     */
    private boolean apply(String config) {
        try {
            JSONObject json = new JSONObject(config);
            JSONObject daa = json.optJSONObject("md5daa");
            // md5daa and keepalive are optional, and a missing rule or salt becomes the empty
            // string through optString. Both are posted before hosts is read, so a body whose
            // hosts fail to parse may already have posted them.
            if (daa != null) {
                mEventCore.post(new Md5DaaEvent().setData(new Md5DaaEvent.Md5DaaRule(daa.optString("rule"), daa.optString("salt"))));
            }
            JSONObject keepAlive = json.optJSONObject("keepalive");
            if (keepAlive != null) {
                // Missing fields fall back to optBoolean's false and optInt's 0.
                mEventCore.post(new KeepAliveEvent().setData(new KeepAliveEvent.KeepAliveConfig(keepAlive.optBoolean("night"),
                        keepAlive.optInt("hourOfNight"), keepAlive.optInt("hourOfDay"))));
            }
            // hosts is required. A missing key, a non-object entry, a missing ip or port, or a
            // port that is not a decimal number throws, and apply returns false before any
            // HostListEvent is posted.
            JSONArray hosts = json.getJSONArray("hosts");
            HostListEvent.HostListData data = new HostListEvent.HostListData();
            data.hopList = new ArrayList<Hop>();
            for (int i = 0; i < hosts.length(); i++) {
                JSONObject host = hosts.getJSONObject(i);
                data.hopList.add(new Hop(host.getString("ip"), Integer.parseInt(host.getString("port"))));
            }
            Logger.i(mTag, "[apply] hosts " + data.hopList);
            // force stays false on this path. The event is sticky, so listeners that register
            // later get this list from EventCore's replay.
            mEventCore.post(new HostListEvent().setData(data));
            return true;
        } catch (JSONException | NumberFormatException e) {
            Logger.w(mTag, "[apply] bad config " + e);
            return false;
        }
    }

    /**
     * The servers to pick from; force asks to leave the current server at once.
     */
    public static class HostListEvent extends Event<HostListEvent.HostListData> {
        /**
         * Drawn from the process-wide counter when the class is first loaded, so it differs from
         * every other generated event id.
         */
        public static final int eventId = Generator.generate();

        public HostListEvent() {
            super("HostListEvent");
        }

        @Override
        public int getId() {
            return eventId;
        }

        /**
         * hopList is null until filled and force defaults to false.
         */
        public static class HostListData {
            public ArrayList<Hop> hopList;
            public boolean force;

            public HostListData() {
            }

            @Override
            public String toString() {
                return "HostListData{" + hopList + ", force=" + force + "}";
            }
        }
    }

    /**
     * How the MD5_DAA auth token is made: the rule lists the parts ('h' the hash, 's' the salt).
     */
    public static class Md5DaaEvent extends Event<Md5DaaEvent.Md5DaaRule> {
        public static final int eventId = Generator.generate();

        public Md5DaaEvent() {
            super("Md5DaaEvent");
        }

        @Override
        public int getId() {
            return eventId;
        }

        public static class Md5DaaRule {
            private final String mRule;
            private final String mSalt;

            public Md5DaaRule(String rule, String salt) {
                mRule = rule;
                mSalt = salt;
            }

            public String getRule() {
                return mRule;
            }

            public String getSalt() {
                return mSalt;
            }
        }
    }

    /**
     * The night window in which the heartbeat slows down.
     */
    public static class KeepAliveEvent extends Event<KeepAliveEvent.KeepAliveConfig> {
        public static final int eventId = Generator.generate();

        public KeepAliveEvent() {
            super("KeepAliveEvent");
        }

        @Override
        public int getId() {
            return eventId;
        }

        /**
         * The hours are stored as the server sent them, with no range check here.
         */
        public static class KeepAliveConfig {
            private final boolean mNightMode;
            private final int mHourOfNight;
            private final int mHourOfDay;

            public KeepAliveConfig(boolean nightMode, int hourOfNight, int hourOfDay) {
                mNightMode = nightMode;
                mHourOfNight = hourOfNight;
                mHourOfDay = hourOfDay;
            }

            public boolean isNightMode() {
                return mNightMode;
            }

            public int getHourOfNight() {
                return mHourOfNight;
            }

            public int getHourOfDay() {
                return mHourOfDay;
            }
        }
    }
}
