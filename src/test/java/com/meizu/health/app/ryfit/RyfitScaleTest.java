/*
 * Drives the ryfit scale adapter through a Bluetooth LE scan. It shows the scale to every scan
 * callback registered with the default adapter, and records what the adapter reports in
 * DeviceEvents. The first test checks the found device's id, model and signal strength against the
 * hardware row inserted in setUp. It also checks that the scan stops once ten seconds of
 * main-looper time pass. It then traces a second scan started before the first ends.
 */
package com.meizu.health.app.ryfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The ryfit scale plug-in lists what its scan sees, and the scan ends after ten seconds. */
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
        // The package manager must report LE support for this setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        scale = new FakeScale(MAC);
        adapter = new BleDeviceAdapter(app);
        adapter.init(false);
        adapter.setCallback(page);
    }

    private void seeScale() {
        adapter.scan();
        // Every callback the scan registered gets one sighting at -58 with an empty scan record.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(scale.device, -58, new byte[0]);
        }
    }

    @Test
    public void scanListsTheScaleForTenSeconds() {
        seeScale();
        assertEquals(Arrays.asList("found:" + MAC), page.events);
        // The id and model match the hardware row inserted in setUp, not anything the sighting
        // carries.
        assertEquals(12, page.found.get(0).id);
        assertEquals("Ryfit scale", page.found.get(0).model);
        assertEquals(-58, page.found.get(0).rssi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With no scan callbacks left, the scan has been stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // a scan started again within the ten seconds runs ten seconds of its own
        adapter.scan();
        // The second scan starts at second 8. At second 11 the first scan's time is over, yet the
        // callbacks remain. At second 18 the second scan's own ten seconds end and they are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        adapter.scan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
