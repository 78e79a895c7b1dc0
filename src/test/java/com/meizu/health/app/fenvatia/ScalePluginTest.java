/*
 * Tests the fenvatia BleDeviceAdapter and the scale SDK against a ScaleDevice. setUp builds what
 * the app's launch would. Bluetooth is on with scan and connect permissions, and the device page's
 * activity is on top. A signed-in user gets a uid of its own, and the device row and that user's
 * tables and unit setting are stored. A fresh adapter is then initialised and wired to page, which
 * logs events and keeps readings in received. Tests connect through connectedScale, send frames,
 * then check what the page received, the stored WEIGHT records and the ProxyService starts.
 * tearDown destroys the adapter so no session carries into the next test.
 */
package com.meizu.health.app.fenvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import com.fenvatia.blesdk.external.BleUserBase;
import com.fenvatia.blesdk.external.ClientBleFactory;
import com.fenvatia.blesdk.external.EnumStandardDateType;
import com.fenvatia.blesdk.framewrok.core.BluetoothService;
import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.DeviceInfo;
import com.meizu.health.device.IBleCallback;
import com.meizu.health.service.ProxyService;
import com.meizu.health.utils.HPerfSet;

import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandIns;

/**
 * The body-scale plug-in's adapter for its package, the scale SDK's public calls and the
 * rules the scale jobs rest on; scales are played through Robolectric's Bluetooth shadows. The jobs
 * through the device page are in com.meizu.health.plugin.ScaleDevicePageTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScalePluginTest {
    static final String PKG = "com.meizu.health.app.fenvatia";
    /** a user of its own for each test, as the record tables outlive a test */
    private static int nextUid = 1001;
    private final int uid = nextUid++;
    static final int DEVICE_ID = 2;
    /**
     * A live reading frame, sent next to STABLE_70 so the two kinds of reading can be told apart
     * in the received order.
     */
    static final String LIVE_70 = "AB1E0A01000000001B58";
    /** stable, version 30, scale user 88888888, 70.00 kg, 500 ohm, fat 25.00 % */
    static final String STABLE_70 = "AB1E14020000000000054C56381B5801F409C400";

    private Application app;
    private BluetoothAdapter bt;
    private HealthDataDbHelper db;
    private BleDeviceAdapter device;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<JsonObject>());

    /**
     * Every callback logs a string to events except receive, which keeps the JSON reading in
     * received. A found device is logged on one line with its id, code, model, address and rssi.
     */
    private final IBleCallback page = new IBleCallback() {
        public void onScan() { events.add("scan"); }
        public void onFindDevice(DeviceInfo d) {
            events.add("found " + d.id + " " + d.code + " " + d.model + " " + d.address + " " + d.rssi);
        }
        public void onStopScan() { events.add("stopScan"); }
        public void onConnectDevice() { events.add("connected"); }
        public void onDisconnectDevice() { events.add("disconnected"); }
        public void receive(JsonObject value) { received.add(value); }
        public void notify(JsonObject value) { events.add("notify " + value); }
        public void onConnectError(String err) { events.add("error " + err); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
        // the device page is on top
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A running task is faked whose top activity is the device page's activity, which makes
        // the page look open.
        task.topActivity = new ComponentName(app, "net.jaltador.small.HWeb.BleWebActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        StandIns.startAll();
        // a signed-in user, as UCenterMgr keeps it
        HPerfSet.get().init(app);
        // The uid is stored under the key the sign-in state uses, so the adapter and the record
        // queries use this test's uid.
        HPerfSet.putInt("key_ucenter_uid", uid);
        // the device table and the user's record tables, as the app's launch fills them
        db = HealthDataDbHelper.getInstance(app);
        db.insertBleHardware(DEVICE_ID, "fenvatia", "体脂秤", PKG);
        db.updateBleHardware(DEVICE_ID, "https://h5.example/device/fenvatia/index.html");
        db.createUserTable(uid);
        // setUp stores "1". initStartsTheSdkSessionWithTheUsersUnit stores "0" and calls init
        // again to see that value reach the SDK user.
        db.saveUserSetting(uid, "weightStandard", "1");
        device = new BleDeviceAdapter(app, PKG);
        device.init(false);
        device.setCallback(page);
    }

    @After
    public void tearDown() {
        device.destroy();
    }

    private ScaleDevice connectedScale() {
        ScaleDevice scale = new ScaleDevice(bt, "C8:FD:19:00:00:01", "Scale");
        device.connect(scale.mac);
        scale.acceptConnection();
        // connectedScale first waits for the page's connected event. It then waits for the five
        // sync frames, so later frames and frame-index asserts don't overlap the sync.
        ScaleDevice.await(() -> events.contains("connected"), 5000);
        // the post-connect sync: user, auth, time, user, weight offset
        ScaleDevice.await(() -> scale.frames.size() >= 5, 8000);
        return scale;
    }

    /** Actions of the ProxyService starts so far. */
    private List<String> proxyServiceStarts() {
        List<String> actions = new ArrayList<String>();
        // getNextStartedService consumes each start, so a later call returns only starts made
        // since this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (ProxyService.class.getName().equals(i.getComponent().getClassName())) {
                actions.add(i.getAction());
            }
        }
        return actions;
    }

    private JsonObject lastReceived() {
        // This throws on an empty list, so callers first wait until received is not empty.
        return received.get(received.size() - 1);
    }

    @Test
    public void initStartsTheSdkSessionWithTheUsersUnit() {
        db.saveUserSetting(uid, "weightStandard", "0");
        // Calling init again after the setting changes shows that init reads the stored unit each
        // time, not just once.
        device.init(false);
        assertEquals(0, ClientBleFactory.getInstance().getCurrentUser().getUnit());
    }

    @Test
    public void sdkPublicCalls() {
        BleUserBase man20 = new BleUserBase();
        Map<Integer, Float> bmi = ClientBleFactory.getInstance().getTypeList(EnumStandardDateType.TYPE_BMI, man20, 70f);
        // Map.equals compares keys and values regardless of order, so the map type the SDK returns
        // does not matter.
        assertEquals(Map.of(1, 18.5f, 2, 24f, 3, 28f, 4, 100f), bmi);
        assertEquals(3, ClientBleFactory.getInstance().getStandard(EnumStandardDateType.TYPE_FAT, man20, 22.5f, 70f).getIndex());
        assertEquals(2, ClientBleFactory.getInstance().getStandard(EnumStandardDateType.TYPE_BMR, man20, 1600f, 70f).getIndex());
        // a user sent again to the connected scale
        ScaleDevice scale = connectedScale();
        BleUserBase woman = new BleUserBase(1234, (short) 0, 55f, (short) 1, "1990-01-01", 160);
        ClientBleFactory.getInstance().resetUserByBle(woman);
        // The resent user becomes the sixth frame, index 5, after the five frames of the
        // post-connect sync.
        ScaleDevice.await(() -> scale.frames.size() >= 6, 3000);
        // born 1990-01-01: the age byte is this year less 1990, and the checksum XORs it in
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        // With an age of 35, for example, the age byte formats as 23, and the checksum byte is
        // 0x11 ^ 35 = 17 ^ 35 = 50, formatted as 32.
        assertEquals(String.format("0D111001000004D2A000%02X555A157C01%02X", age, 0x11 ^ age), scale.frames.get(5));
    }

    // rules and branches

    @Test
    public void aReopenedPageGetsEachFrameOnce() {
        // The adapter from setUp is destroyed before a new one is made, as a reopened page does.
        // Two frames sent after that must give exactly two readings, not one per adapter.
        device.destroy();
        device = new BleDeviceAdapter(app, PKG);
        device.init(false);
        device.setCallback(page);
        ScaleDevice scale = connectedScale();
        scale.send(LIVE_70);
        scale.send(STABLE_70);
        ScaleDevice.await(() -> received.size() >= 2, 3000);
        // One more idle after the wait gives any duplicate delivery a chance to arrive before the
        // exact count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
    }

    @Test
    public void afterTheSdkServiceEndsAConnectIsNoCrashAndAReopenedPageConnects() {
        ScaleDevice first = connectedScale();
        // the SDK's BluetoothService ends: BleFactory.destroy
        Robolectric.buildService(BluetoothService.class).create().destroy();
        // This connect and idle pass as long as they throw nothing; the real check is the
        // reconnect below.
        device.connect(first.mac);
        shadowOf(Looper.getMainLooper()).idle();
        // the page opened again: init2 destroys the last session once more
        device.destroy();
        device = new BleDeviceAdapter(app, PKG);
        device.init(false);
        device.setCallback(page);
        events.clear();
        // events is cleared first, so connectedScale only passes if the new adapter reports
        // connected again and the sync frames arrive.
        connectedScale();
    }

    @Test
    public void framesOfTheWrongLengthAreIgnoredAndShortLiveFramesWeighNothing() {
        ScaleDevice scale = connectedScale();
        // Of these two frames, exactly one reaches the page, as a scaling reading with weight 0.0.
        scale.send("AB1E0B01000000001B58");
        scale.send("AB1E08010000001B");
        ScaleDevice.await(() -> !received.isEmpty(), 3000);
        assertEquals(1, received.size());
        assertEquals("{\"state\":\"scaling\",\"value\":{\"weight\":0.0}}", received.get(0).toString());
    }

    @Test
    public void aRepeatedStableReadingIsKeptOnce() {
        ScaleDevice scale = connectedScale();
        // The repeated stable frame is dropped. The page therefore gets the scaled reading and
        // then the scaling one from LIVE_70, and only one WEIGHT record is stored.
        scale.send(STABLE_70);
        scale.send(STABLE_70);
        scale.send(LIVE_70);
        ScaleDevice.await(() -> received.size() >= 2, 3000);
        assertEquals("scaled", received.get(0).get("state").getAsString());
        assertEquals("scaling", received.get(1).get("state").getAsString());
        assertEquals(1, db.queryRecords(uid, 0, DEVICE_ID, "WEIGHT").size());
    }

    @Test
    public void aReadingWithoutResistanceIsShownButNotStored() {
        ScaleDevice scale = connectedScale();
        // Per the test name, this frame lacks the resistance STABLE_70 carries. The weight still
        // shows with fat 0, but no record is stored.
        scale.send("AB1E14020000000000054C56381B58000009C400");
        ScaleDevice.await(() -> !received.isEmpty(), 3000);
        JsonObject v = lastReceived().getAsJsonObject("value");
        assertEquals("70.0", v.get("weight").getAsString());
        assertEquals(0, v.get("fat").getAsDouble(), 0);
        assertEquals(0, db.queryRecords(uid, 0, DEVICE_ID, "WEIGHT").size());
        // With no record stored, the adapter also starts no ProxyService.
        assertTrue(proxyServiceStarts().isEmpty());
    }

    @Test
    public void scanWithBluetoothOffAsksOnceToTurnItOn() {
        shadowOf(bt).setEnabled(false);
        // The second scan while Bluetooth is still off must not ask again, so exactly one request
        // activity is started.
        device.scan();
        device.scan();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // No LE scan was registered and no scan event reached the page, because the adapter stops
        // at the enable request.
        assertTrue(shadowOf(bt).getLeScanCallbacks().isEmpty());
        assertFalse(events.contains("scan"));
    }

    @Test
    public void aDroppedLinkIsReportedAndScanningResumes() {
        ScaleDevice scale = connectedScale();
        scale.drop();
        // List.contains compares whole strings, so this waits for an error event with an empty
        // message.
        ScaleDevice.await(() -> events.contains("error "), 3000);
        events.clear();
        // The looper clock moves 2 s so the adapter's delayed rescan after the drop can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ScaleDevice.await(() -> events.contains("scan"), 3000);
    }

    @Test
    public void destroyClosesTheLinkAndStopsReporting() {
        ScaleDevice scale = connectedScale();
        device.destroy();
        // destroy must close the shadow gatt. A frame sent afterwards is still delivered to the
        // old callback but must not reach the page.
        ScaleDevice.await(() -> shadowOf(scale.gatt).isClosed(), 3000);
        received.clear();
        scale.send(LIVE_70);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }
}
