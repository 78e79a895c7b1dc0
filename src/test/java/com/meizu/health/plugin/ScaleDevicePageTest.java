/*
 * Tests the body scale's device page against ScaleDevice objects on Robolectric's Bluetooth
 * shadows. setUp does by hand what the app's start would do, with a fresh uid for each test, and
 * registers a bound ProxyService. It then goes from the search page through loadBundle and open to
 * the device page and subscribes that page to ble_device_event. connectedScale connects a scale
 * and waits until its first five frames have been written. Tests check scan results, those sync
 * frames, decoded measurements, stored records, sync intents, setting changes and when the link is
 * closed.
 */
package com.meizu.health.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvatia.blesdk.boardcast.ScreenInfoReceiver;
import com.meizu.health.app.fenvatia.ScaleDevice;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.service.ProxyService;
import com.meizu.health.utils.HPerfSet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.jaltador.small.HWeb.BleSearchWebActivity;
import net.jaltador.small.HWeb.BleWebActivity;
import net.jaltador.small.Small;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import standin.server.StandIns;

/**
 * The body scale through its device page as a new user reaches it (search page, plug-in
 * loaded from the server, ble_launch.open), the page played through the web view's bridge and the
 * scale through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleDevicePageTest {
    static final String SCALE_PKG = "com.meizu.health.app.fenvatia";
    static final String SCALE_PAGE = "https://h5.example/device/fenvatia/index.html";
    static final String EVENTS = "ble_device_event";
    /**
     * JUnit creates a new instance for each test, so uid takes 2001, 2002 and so on, and each test
     * gets its own user tables.
     */
    private static int nextUid = 2001;

    private final int uid = nextUid++;
    private Application app;
    private BluetoothAdapter bt;
    private HealthDataDbHelper db;
    /**
     * Search page first, then device page; tearDown reverses the list.
     */
    private final List<ActivityController<?>> pages = new ArrayList<>();
    /**
     * Stays null until the device page exists; until checks for this to choose what to run.
     */
    private AppPage page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIns.startAll();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, BleWebActivity.class);
        // The activity manager reports a single task with BleWebActivity on top, and no process
        // list until the disconnect test sets one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ProxyService service = Robolectric.setupService(ProxyService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.onBind(null));
        // what the app's start does: Small set up, a signed-in user, the device rows and the user's tables
        final boolean[] done = new boolean[1];
        Small.setUp(app, () -> done[0] = true);
        // page is still null here, so until idles the main looper instead of pumping a page.
        until(() -> done[0]);
        HPerfSet.putInt("key_ucenter_uid", uid);
        db = HealthDataDbHelper.getInstance(app);
        db.insertBleHardware(2, "fenvatia", "体脂秤", SCALE_PKG);
        db.createUserTable(uid);
        // Starts at "1"; setWeightStandardIsStoredAndAcknowledged expects "2" after choosing lb.
        db.saveUserSetting(uid, "weightStandard", "1");

        // search page → plug-in loaded → device page
        Intent intent = new Intent(app, BleSearchWebActivity.class).putExtra("deviceId", 2).putExtra("h5Url", SCALE_PAGE);
        ActivityController<BleSearchWebActivity> search = Robolectric.buildActivity(BleSearchWebActivity.class, intent).setup();
        pages.add(search);
        AppPage searchPage = pageOf(search.get());
        searchPage.call("ble_launch_event", "listen", null);
        searchPage.call("ble_launch", "loadBundle", "{\"deviceId\":2}");
        searchPage.await("ble_launch_event", "\"op\":\"onComplete\"");
        searchPage.call("ble_launch", "open", "{\"deviceId\":2,\"h5Url\":\"" + SCALE_PAGE + "\"}");
        Intent open = shadowOf(search.get()).getNextStartedActivity();
        ActivityController<BleWebActivity> web = Robolectric.buildActivity(BleWebActivity.class, open).setup();
        pages.add(web);
        page = pageOf(web.get());
        assertTrue(page.loaded.contains(SCALE_PAGE));
        // The device events are subscribed once here for all tests.
        page.call(EVENTS, "listen", null);
    }

    @After
    public void tearDown() {
        // Resets the static screen flag so a test that broadcast SCREEN_OFF cannot affect the next
        // one.
        ScreenInfoReceiver.screenOn = true;
        Collections.reverse(pages);
        for (ActivityController<?> c : pages) {
            c.pause().stop().destroy();
        }
    }

    private static AppPage pageOf(android.app.Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        AppPage page = new AppPage(view);
        page.pump();
        return page;
    }

    /** Runs the page's looper until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds and fails with "timed out" after that, sleeping 20 ms
        // between polls so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (page != null) {
                page.pump();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
    }

    private JsonObject value(String event) {
        // Events have the form {"value":{"op":...,"value":...}}; this returns the inner object
        // holding op and value.
        return new JsonParser().parse(event).getAsJsonObject().getAsJsonObject("value");
    }

    private ScaleDevice connectedScale() throws Exception {
        ScaleDevice scale = new ScaleDevice(bt, "C8:FD:19:00:00:01", "Scale");
        page.call("ble_device", "connect", "{\"address\":\"" + scale.mac + "\"}");
        // The GATT exists only after connect has been handled, and notifyConnection then reports
        // the link up for this address.
        until(() -> scale.gatt != null);
        shadowOf(scale.gatt).notifyConnection(scale.mac);
        page.await(EVENTS, "onConnectDevice");
        // Waits for the five frames the connection sends, which
        // connectSyncsUserAuthTimeAndWeightOffset checks one by one.
        until(() -> scale.frames.size() >= 5);
        return scale;
    }

    @Test
    public void scanFindsTwoScalesWithNameAndSignal() throws Exception {
        ScaleDevice a = new ScaleDevice(bt, "C8:FD:19:00:00:01", "Scale A");
        ScaleDevice b = new ScaleDevice(bt, "C8:FD:19:00:00:02", "Scale B");
        page.call("ble_device", "scan", null);
        page.await(EVENTS, "onScan");
        a.advertise(-60);
        b.advertise(-72);
        // Waiting for the second address makes sure both advertisements were reported before the
        // events are read.
        page.await(EVENTS, "C8:FD:19:00:00:02");
        List<String> found = new ArrayList<>();
        for (String e : page.events(EVENTS)) {
            JsonObject v = value(e);
            if (v.get("op").getAsString().equals("onFindDevice")) {
                JsonObject d = v.getAsJsonObject("value");
                found.add(d.get("deviceId").getAsInt() + " " + d.get("deviceName").getAsString() + " "
                        + d.get("deviceAddress").getAsString() + " " + d.get("rssi").getAsInt());
            }
        }
        // The id and name come from device row 2, not from the advertised names, while address and
        // RSSI come from each advertisement.
        assertEquals(List.of("2 体脂秤 C8:FD:19:00:00:01 -60", "2 体脂秤 C8:FD:19:00:00:02 -72"), found);
    }

    @Test
    public void connectSyncsUserAuthTimeAndWeightOffset() throws Exception {
        ScaleDevice scale = connectedScale();
        // Local time in seconds: UTC seconds plus 8 × 3600; the frame's eight hex digits after
        // index 6 must be within 5 seconds of this.
        long localNow = System.currentTimeMillis() / 1000 + 8 * 3600;
        // user 88888888, 175 cm, male, 20, kg: added, then queried
        assertEquals("0D111001054C5638AF0114555A13880108", scale.frames.get(0));
        assertEquals("0D041317", scale.frames.get(1));
        assertEquals("0D041713", scale.frames.get(2));
        assertEquals("0D111002054C5638AF0114555A1388010B", scale.frames.get(3));
        // weight offset from the config server: its Asia/Shanghai clock and range 20
        String offset = scale.frames.get(4);
        assertTrue(offset, offset.startsWith("0D0911"));
        assertEquals(localNow, Long.parseLong(offset.substring(6, 14), 16), 5);
        // Hex 14 is 20, the range.
        assertEquals("14", offset.substring(14, 16));
        // The weight offset must have been fetched with a POST to the scale config server.
        assertTrue(StandIns.startAll().requests().contains("POST api.scale-config.example/api/android//config/get.d"));
    }

    @Test
    public void liveWeightFramesReachThePageAsScaling() throws Exception {
        ScaleDevice scale = connectedScale();
        scale.send("AB1E0A01000000001B58");
        assertEquals("{\"value\":{\"op\":\"receive\",\"value\":{\"state\":\"scaling\",\"value\":{\"weight\":70.0}}}}",
                page.await(EVENTS, "scaling"));
    }

    @Test
    public void aStableFrameIsScaledStoredForTheUserAndSynced() throws Exception {
        ScaleDevice scale = connectedScale();
        // stable, version 30, scale user 88888888, 70.00 kg, 500 ohm, fat 25.00 %
        scale.send("AB1E14020000000000054C56381B5801F409C400");
        // The event's value holds op and value; that value holds state and value, and the
        // measurements sit in the innermost value.
        JsonObject v = value(page.await(EVENTS, "scaled")).getAsJsonObject("value").getAsJsonObject("value");
        assertEquals("70.0", v.get("weight").getAsString());
        assertEquals(25.0, v.get("fat").getAsDouble(), 0.01);
        // fat 25 % against the standard's normal limit of 20 % for a man of 20
        assertEquals(14, v.get("visfat").getAsInt());
        assertEquals(17.04, v.get("protein").getAsDouble(), 0.01);
        assertEquals(54.75, v.get("water").getAsDouble(), 0.01);
        assertEquals(45.81, v.get("muscle").getAsDouble(), 0.01);
        assertEquals(2.36, v.get("bone").getAsDouble(), 0.01);
        assertEquals(1504, v.get("bmr").getAsDouble(), 1);
        assertEquals(25, v.get("bodyAge").getAsInt());

        // One record for this test's uid, stored under the connected scale's address with weight
        // 70.0.
        JsonArray records = db.queryRecords(uid, 0, 2, "WEIGHT");
        assertEquals(1, records.size());
        JsonObject record = records.get(0).getAsJsonObject();
        assertEquals(scale.mac, record.get("deviceAddress").getAsString());
        assertEquals(70.0, record.get("weight").getAsDouble(), 0.001);
        int syncs = 0;
        // Drains every started service intent; exactly one must be a sync_health_record aimed at
        // ProxyService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if ("sync_health_record".equals(i.getAction())) {
                assertEquals(ProxyService.class.getName(), i.getComponent().getClassName());
                syncs++;
            }
        }
        assertEquals(1, syncs);
    }

    @Test
    public void setWeightStandardIsStoredAndAcknowledged() throws Exception {
        // Choosing lb stores "2" and is acknowledged as a setAlarm event with id 1 and status 1.
        page.call("ble_device", "send", "{\"cmd\":\"setWeightStandard\",\"param\":\"lb\"}");
        assertEquals("{\"value\":{\"op\":\"receive\",\"value\":{\"data_key\":\"setAlarm\",\"value\":{\"id\":1,\"status\":1}}}}",
                page.await(EVENTS, "setAlarm"));
        assertEquals("2", db.getUserSetting(uid, "weightStandard"));
    }

    @Test
    public void disconnectActsOnlyWithTheAppBehindAndTheScreenOff() throws Exception {
        ScaleDevice scale = connectedScale();
        // in front with the screen on, the SDK keeps the link
        page.call("ble_device", "disconnect", null);
        // The clock moves one millisecond and the page is pumped so that work posted by disconnect
        // runs before the link is checked.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        page.pump();
        assertFalse(shadowOf(scale.gatt).isClosed());
        // the app's process cached, then the system turns the screen off
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // With the process cached and the screen-off broadcast sent, the same disconnect call now
        // closes the GATT and reports onConnectError.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        page.pump();
        page.call("ble_device", "disconnect", null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        until(() -> shadowOf(scale.gatt).isClosed());
        page.await(EVENTS, "onConnectError");
    }

    @Test
    public void leavingThePageReleasesTheLink() throws Exception {
        ScaleDevice scale = connectedScale();
        // leaving the device page logs the SDK out
        pages.remove(1).pause().stop().destroy();
        until(() -> shadowOf(scale.gatt).isClosed());
    }
}
