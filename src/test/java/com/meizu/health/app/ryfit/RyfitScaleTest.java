package com.meizu.health.app.ryfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.Bench;
import com.meizu.health.device.DeviceEvents;
import com.meizu.health.service.ProxyService;
import com.raldenex.ryfibluetoothlibrary.FakeScale;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs I1 and I2: the ryfit scale plug-in found, connected and weighing, driven as the device page drives it. */
@RunWith(RobolectricTestRunner.class)
public class RyfitScaleTest {
    private static final String PKG = "com.meizu.health.app.ryfit";
    private static final String MAC = "C8:FD:19:00:00:01";
    private Application app;
    private BleDeviceAdapter adapter;
    private final DeviceEvents page = new DeviceEvents();
    private FakeScale scale;

    @After
    public void tearDown() throws Exception {
        Bench.close();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Bench.signIn(app, 7);
        HealthDataDbHelper.getInstance(app).insertBleHardware(12, "RYFIT-S1", "Ryfit scale", PKG);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        scale = new FakeScale(MAC);
        adapter = new BleDeviceAdapter(app);
        adapter.init(false);
        adapter.setCallback(page);
    }

    private void seeScale() {
        adapter.scan();
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(scale.device, -58, new byte[0]);
        }
    }

    @Test
    public void scanListsTheScaleForTenSeconds() {
        seeScale();
        assertEquals(Arrays.asList("found:" + MAC), page.events);
        assertEquals(12, page.found.get(0).id);
        assertEquals("Ryfit scale", page.found.get(0).model);
        assertEquals(-58, page.found.get(0).rssi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectWeighStoreAndSync() {
        seeScale();
        adapter.stopScan();
        adapter.connect(MAC);
        scale.accept();
        assertTrue(page.events.contains("connected"));
        // guest mode after 1 s, the measuring profile after 3 s (170 cm, 30 years)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("E1", "C009E21E01"), scale.commands);

        scale.send("D2 00 02 B2");
        assertEquals(69.0, page.received.get(0).getAsJsonObject("value").get("weight").getAsDouble(), 0.0);
        scale.send("D0 02 01 00 78 A4 A1 32 02 BC 00 C8 02 12");
        scale.send("D0 02 01 00 78 A4 A1 32 02 BC 00 C8 02 12");
        scale.send("D0 02 02 00 01 E0 00 1E 05 AA 00 5A 05 1E");

        JsonObject scaled = page.received.get(1);
        assertEquals("scaled", scaled.get("state").getAsString());
        JsonObject v = scaled.getAsJsonObject("value");
        assertEquals("70.0", v.get("weight").getAsString());
        assertEquals("20.0", v.get("fat").getAsString());
        assertEquals("53.0", v.get("water").getAsString());
        assertEquals("48.0", v.get("muscle").getAsString());
        assertEquals("1450", v.get("bmr").getAsString());
        assertEquals("5.0", v.get("visfat").getAsString());
        assertEquals(2, page.received.size());
        // each frame acknowledged once; the repeated first frame is ignored
        assertEquals(Arrays.asList("E1", "C009E21E01", "FAD00201", "FAD00202"), scale.commands);

        JsonObject record = HealthDataDbHelper.getInstance(app).queryLastRecord(7, 12, MAC, "WEIGHT");
        assertNotNull(record);
        assertEquals(70.0, record.get("weight").getAsDouble(), 0.0);
        assertEquals("sync_health_record", Bench.started(app, ProxyService.class).get(0).getAction());

        scale.leave();
        assertEquals("disconnected", page.events.get(page.events.size() - 1));
    }
}
