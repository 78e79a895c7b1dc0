/*
 * Records each IBleCallback event from an adapter as a string in one ordered list, and keeps found
 * devices and received JSON in lists of their own. Every method is synchronized on the instance,
 * so the reply lookup never reads a list while a callback adds to it.
 */
package com.meizu.health.device;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Stands where the device page listens (IBleCallback): keeps the events an adapter sends, in order. */
public class DeviceEvents implements IBleCallback {
    public final List<String> events = new ArrayList<>();
    public final List<DeviceInfo> found = new ArrayList<>();
    public final List<JsonObject> received = new ArrayList<>();

    @Override public synchronized void onScan() { events.add("scan"); }
    @Override public synchronized void onFindDevice(DeviceInfo d) { found.add(d); events.add("found:" + d.address); }
    @Override public synchronized void onStopScan() { events.add("stopScan"); }
    @Override public synchronized void onConnectDevice() { events.add("connected"); }
    @Override public synchronized void onDisconnectDevice() { events.add("disconnected"); }
    /**
     * A received object is kept both whole, for reply, and as text in the event order.
     */
    @Override public synchronized void receive(JsonObject v) { received.add(v); events.add("receive:" + v); }
    @Override public synchronized void notify(JsonObject v) { events.add("notify:" + v); }
    /**
     * Only the fact of the error is kept; its text is dropped.
     */
    @Override public synchronized void onConnectError(String e) { events.add("connectError"); }

    /** The value of the last reply with this data_key, or null. */
    public synchronized JsonObject reply(String key) {
        // Walking from the newest entry makes the latest reply win. With two replies for one key,
        // the second one's value comes back.
        for (int i = received.size() - 1; i >= 0; i--) {
            JsonObject o = received.get(i);
            if (o.has("data_key") && o.get("data_key").getAsString().equals(key)) {
                return o.getAsJsonObject("value");
            }
        }
        // Null comes back when nothing was received or no entry carries this data_key.
        return null;
    }
}
