/*
 * Drives the ryfit scale's device page against a FakeScale, with no app start. setUp enables
 * Bluetooth and BLE, signs in user 7, sets up the plug-ins, stores device row 3 and binds a
 * ProxyService. openDevicePage loads the plug-in from the search page and opens the device page
 * from the intent that search starts. The weighing test checks page events, the commands the scale
 * received, the single stored record and the final sync intent. The other test checks that a phone
 * without BLE never registers a scan callback.
 */
package com.meizu.health.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.Bench;
import com.meizu.health.service.ProxyService;
import com.raldenex.ryfibluetoothlibrary.FakeScale;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.jaltador.small.HWeb.BleSearchWebActivity;
import net.jaltador.small.HWeb.BleWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandIns;

/** Through the device page of the ryfit scale: scan, connect, weigh, one record stored, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class RyfitScalePageTest {
    /**
     * Package that device row 3 maps to; the row is inserted in setUp.
     */
    private static final String PKG = "com.meizu.health.app.ryfit";
    /**
     * Address of the scale under test; the stored record must carry this address and not the
     * neighbour's.
     */
    private static final String MAC = "C8:FD:19:00:00:01";
    private Application app;
    /**
     * Both controllers are kept so tearDown can destroy the device page before the search page.
     */
    private ActivityController<BleSearchWebActivity> search;
    private ActivityController<BleWebActivity> device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // BLE is on by default; the no-BLE test turns the feature off before it opens the page.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StandIns.startAll();
        // User 7 is the uid whose records queryRecords reads later.
        Bench.signIn(app, 7);
        Bench.plugins(app);
        // Without this row the plug-in for device id 3 would not be found.
        HealthDataDbHelper.getInstance(app).insertBleHardware(3, "ryfit", "体重秤", PKG);
        ProxyService service = Robolectric.setupService(ProxyService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        if (device != null) {
            device.pause().stop().destroy();
        }
        if (search != null) {
            search.pause().stop().destroy();
        }
        // Runs after both activities are destroyed.
        Bench.close();
    }

    private static AppPage pageOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        AppPage page = new AppPage((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        page.pump();
        return page;
    }

    private AppPage openDevicePage() throws Exception {
        // The plug-in must be loaded before open; the device page is built from the intent the
        // search activity started.
        search = Robolectric.buildActivity(BleSearchWebActivity.class, new Intent(app, BleSearchWebActivity.class)
                .putExtra("deviceId", 3).putExtra("h5Url", "https://h5.example/device/ryfit/search.html")).setup();
        AppPage searchPage = pageOf(search.get());
        searchPage.call("ble_launch_event", "listen", null);
        searchPage.call("ble_launch", "loadBundle", "{\"deviceId\":3}");
        searchPage.await("ble_launch_event", "\"op\":\"onComplete\"");
        searchPage.call("ble_launch", "open", "{\"deviceId\":3,\"h5Url\":\"https://h5.example/device/ryfit/index.html\"}");
        device = Robolectric.buildActivity(BleWebActivity.class, shadowOf(search.get()).getNextStartedActivity()).setup();
        return pageOf(device.get());
    }

    @Test
    public void scanConnectWeighAndDisconnectFromTheDevicePage() throws Exception {
        AppPage page = openDevicePage();

        FakeScale scale = new FakeScale(MAC);
        // a neighbour's scale is seen after this one; the record still goes under this one
        FakeScale neighbours = new FakeScale("C8:B2:1E:00:00:99");
        page.call("ble_device_event", "listen", null);
        page.call("ble_device", "scan", null);
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Each callback sees this scale first, then the neighbour's, which has a weaker
            // signal.
            cb.onLeScan(scale.device, -61, new byte[0]);
            cb.onLeScan(neighbours.device, -80, new byte[0]);
        }
        assertTrue(page.await("ble_device_event", "onFindDevice").contains("\"deviceAddress\":\"" + MAC + "\""));

        page.call("ble_device", "connect", "{\"address\":\"" + MAC + "\"}");
        // The connect call alone is not enough; onConnectDevice only follows once the fake scale
        // accepts.
        scale.accept();
        page.await("ble_device_event", "onConnectDevice");
        // Three seconds of looper time let the plug-in send its post-connect commands; exactly two
        // must have arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("E1", "C009E21E01"), scale.commands);

        scale.send("D2 00 02 B2");
        // The first frame must reach the page as a scaling event with weight 69.0.
        assertTrue(page.await("ble_device_event", "scaling").contains("\"weight\":69.0"));
        scale.send("D0 02 01 00 78 A4 A1 32 02 BC 00 C8 02 12");
        scale.send("D0 02 01 00 78 A4 A1 32 02 BC 00 C8 02 12");
        scale.send("D0 02 02 00 01 E0 00 1E 05 AA 00 5A 05 1E");
        String scaled = page.await("ble_device_event", "scaled");
        assertTrue(scaled, scaled.contains("\"weight\":\"70.0\",\"fat\":\"20.0\",\"water\":\"53.0\",\"muscle\":\"48.0\""));
        // each frame acknowledged once; the repeated first frame is ignored
        assertEquals(Arrays.asList("E1", "C009E21E01", "FAD00201", "FAD00202"), scale.commands);
        // Exactly one record despite the repeated frame, with bmr 1450 and this scale's address.
        JsonArray records = HealthDataDbHelper.getInstance(app).queryRecords(7, 0, 3, "WEIGHT");
        assertEquals(1, records.size());
        assertEquals(1450, records.get(0).getAsJsonObject().get("bmr").getAsInt());
        assertEquals(MAC, records.get(0).getAsJsonObject().get("deviceAddress").getAsString());
        // The most recent intent started at ProxyService must be the sync of health records.
        List<Intent> started = Bench.started(app, ProxyService.class);
        assertEquals("sync_health_record", started.get(started.size() - 1).getAction());

        // leave drops the link from the scale's side, which the page sees as onDisconnectDevice.
        scale.leave();
        page.await("ble_device_event", "onDisconnectDevice");
    }

    @Test
    public void aScanOnAPhoneWithoutBleFindsNothingAndTheAppGoesOn() throws Exception {
        // Turned off before the page opens, so the plug-in never finds BLE available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AppPage page = openDevicePage();
        page.call("ble_device_event", "listen", null);
        page.call("ble_device", "scan", null);
        // past the scan's ten seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The scan ran out without ever registering an LE scan callback, and nothing failed on the
        // way.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
