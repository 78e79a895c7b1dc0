package com.meizu.health.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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

import com.desay.corn.blelab.DsBluetoothConnector;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.service.ProxyService;

import java.io.File;

import net.jaltador.small.HWeb.BleSearchWebActivity;
import net.jaltador.small.HWeb.BleWebActivity;
import net.jaltador.small.Small;
import net.jaltador.small.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.server.Backend;
import standin.server.StandIns;

/**
 * G1-G3 as a device page plays them: ble_launch finds, downloads and opens a device plug-in; the
 * device pages bind ProxyService; ble_device drives the plug-in's IBleDevice and its callbacks come
 * back as ble_device_event.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
    static final String SCALE_PKG = "com.meizu.health.app.fenvatia";
    static final String SCALE_PAGE = "https://h5.example/device/fenvatia/index.html";

    private Application app;
    private ActivityController<? extends Activity> host;
    private ProxyService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIns.startAll();
        startApp();
        // the system starts ProxyService for the pages that bind it
        service = Robolectric.setupService(ProxyService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.pause().stop().destroy();
        }
    }

    /** What the app's start does past HApplication: LaunchActivity's Small setup and the device rows. */
    private void startApp() throws Exception {
        final boolean[] done = new boolean[1];
        Small.setUp(app, () -> done[0] = true);
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        // TODO LaunchInit.initDevices once it lands
        HealthDataDbHelper db = HealthDataDbHelper.getInstance(app);
        db.insertBleHardware(1, "mband", "手环", "com.meizu.health.app.mband");
        db.insertBleHardware(2, "fenvatia", "体脂秤", SCALE_PKG);
        db.insertBleHardware(3, "ryfit", "体重秤", "com.meizu.health.app.ryfit");
    }

    /** The device search page of a device, as ble_launch.search opens it. */
    private AppPage searchPage(int deviceId, String h5Url) {
        Intent intent = new Intent(app, BleSearchWebActivity.class)
                .putExtra("deviceId", deviceId).putExtra("h5Url", h5Url);
        host = Robolectric.buildActivity(BleSearchWebActivity.class, intent).setup();
        return pageOf(host.get());
    }

    private static AppPage pageOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        AppPage page = new AppPage(view);
        page.pump();
        return page;
    }

    @Test
    public void findLoadAndFindAgain() throws Exception {
        AppPage page = searchPage(2, SCALE_PAGE);
        page.call("ble_launch_event", "listen", null);
        page.call("ble_launch", "findBundle", "{\"deviceId\":2}");
        assertEquals("{\"value\":{\"op\":\"onCompleteFindBundle\",\"value\":{\"deviceId\":2,\"install\":false}}}",
                page.await("ble_launch_event", "onCompleteFindBundle"));

        page.call("ble_launch", "loadBundle", "{\"deviceId\":2}");
        page.await("ble_launch_event", "\"op\":\"onComplete\"");
        assertTrue(page.events("ble_launch_event").contains(
                "{\"value\":{\"op\":\"onDownloading\",\"value\":{\"progress\":0}}}"));
        assertTrue(page.events("ble_launch_event").contains(
                "{\"value\":{\"op\":\"onDownloading\",\"value\":{\"progress\":100}}}"));
        assertTrue(new File(FileUtils.getDownloadBundlePath(), "libcom_meizu_health_app_fenvatia.so").isFile());
        // the bundle is registered under the device code the server gave
        assertEquals("http://m.jaltador.net/demo/fenvatia", String.valueOf(Small.findBundleUri(SCALE_PKG)));

        page.loaded.clear();
        page.call("ble_launch", "findBundle", "{\"deviceId\":2}");
        assertEquals("{\"value\":{\"op\":\"onCompleteFindBundle\",\"value\":{\"deviceId\":2,\"install\":true}}}",
                page.await("ble_launch_event", "onCompleteFindBundle"));
    }

    /** Loads the scale's plug-in through the page as a new user would. */
    private void load(AppPage page, int deviceId) throws Exception {
        page.call("ble_launch_event", "listen", null);
        page.call("ble_launch", "loadBundle", "{\"deviceId\":" + deviceId + "}");
        page.await("ble_launch_event", "\"op\":\"onComplete\"");
    }

    @Test
    public void openAndSearchStartTheDevicePages() throws Exception {
        AppPage page = searchPage(2, SCALE_PAGE);
        load(page, 2);
        ShadowLog.clear();
        page.call("ble_launch", "open", "{\"deviceId\":2,\"h5Url\":\"" + SCALE_PAGE + "\"}");
        Intent open = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(BleWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(SCALE_PKG, open.getStringExtra("pkgName"));
        assertEquals("?deviceId=2", open.getStringExtra("small-query"));

        ActivityController<BleWebActivity> web = Robolectric.buildActivity(BleWebActivity.class, open).setup();
        AppPage devicePage = pageOf(web.get());
        assertTrue(devicePage.loaded.contains(SCALE_PAGE));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("HybridExtra add")));
        web.pause().stop().destroy();

        page.call("ble_launch", "search", "{\"deviceId\":1,\"h5Url\":\"https://h5.example/device/mband/search.html\"}");
        Intent search = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(BleSearchWebActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("deviceId", 0));
        assertEquals("https://h5.example/device/mband/search.html", search.getStringExtra("h5Url"));
    }

    @Test
    public void bleDeviceDrivesTheBandAndItsCallbacksComeBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
        DsBluetoothConnector.reset();
        DsBluetoothConnector.Band band = DsBluetoothConnector.band("D1:C9:00:00:00:01");
        band.battery = 87;

        AppPage page = searchPage(1, "https://h5.example/device/mband/search.html");
        assertTrue(page.loaded.contains("https://h5.example/device/mband/search.html"));
        page.call("ble_device_event", "listen", null);
        page.call("ble_device", "scan", null);
        android.bluetooth.BluetoothDevice found = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(band.address);
        shadowOf(found).setName("B521-01");
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(bt).getLeScanCallbacks()) {
            cb.onLeScan(found, -58, new byte[0]);
        }
        assertTrue(page.await("ble_device_event", "onFindDevice").contains("\"deviceAddress\":\"D1:C9:00:00:00:01\""));

        page.call("ble_device", "connect", "{\"address\":\"D1:C9:00:00:00:01\"}");
        page.await("ble_device_event", "onConnectDevice");
        page.call("ble_device", "send", "{\"cmd\":\"checkBattery\",\"param\":\"\"}");
        assertTrue(page.await("ble_device_event", "\"data_key\":\"battery\"").contains("\"battery\":87"));
        page.call("ble_device", "disconnect", null);
        page.await("ble_device_event", "onDisconnectDevice");
    }

    @Test
    public void loadForADeviceTheServerDoesNotKnowEndsInError() throws Exception {
        AppPage page = searchPage(2, SCALE_PAGE);
        page.call("ble_launch_event", "listen", null);
        page.call("ble_launch", "loadBundle", "{\"deviceId\":99}");
        page.await("ble_launch_event", "\"op\":\"onError\"");
        assertTrue(page.events("ble_launch_event").stream().noneMatch(e -> e.contains("onComplete")));
    }

    @Test
    public void aScaleWhoseAdapterTakesOnlyAContextStillGetsItsDevice() throws Exception {
        AppPage page = searchPage(3, "https://h5.example/device/ryfit/search.html");
        load(page, 3);
        page.call("ble_launch", "open", "{\"deviceId\":3,\"h5Url\":\"https://h5.example/device/ryfit/index.html\"}");
        Intent open = shadowOf(host.get()).getNextStartedActivity();
        ActivityController<BleWebActivity> web = Robolectric.buildActivity(BleWebActivity.class, open).setup();
        assertTrue(pageOf(web.get()).loaded.contains("https://h5.example/device/ryfit/index.html"));
        assertTrue(service.getBleDevice("com.meizu.health.app.ryfit") instanceof com.meizu.health.app.ryfit.BleDeviceAdapter);
        web.pause().stop().destroy();
    }

    @Test
    public void openBeforeThePluginIsLoadedOpensNothing() throws Exception {
        AppPage page = searchPage(2, SCALE_PAGE);
        page.call("ble_launch", "open", "{\"deviceId\":2,\"h5Url\":\"" + SCALE_PAGE + "\"}");
        assertNull(shadowOf(host.get()).getNextStartedActivity());
    }

    @Test
    public void loadingAPluginTheAppHoldsCompletesWithoutDownload() throws Exception {
        int queries = Backend.get().requests().size();
        AppPage page = searchPage(1, "https://h5.example/device/mband/search.html");
        load(page, 1);
        assertTrue(page.events("ble_launch_event").stream().noneMatch(e -> e.contains("onDownloading")));
        assertEquals(queries, Backend.get().requests().size());
    }

    @Test
    public void bluetoothSwitchedOnWhileThePageChecksIsReported() throws Exception {
        BluetoothAdapter bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(false);
        AppPage page = searchPage(2, SCALE_PAGE);
        page.call("ble_launch_event", "listen", null);
        page.call("ble_launch", "checkBlutooth", null);
        assertEquals("{\"value\":{\"value\":{\"open\":false},\"op\":\"onResponseBlutooth\"}}",
                page.await("ble_launch_event", "onResponseBlutooth"));
        page.loaded.clear();
        // the user switches Bluetooth on
        shadowOf(bt).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("{\"value\":{\"value\":{\"open\":true},\"op\":\"onResponseBlutooth\"}}",
                page.await("ble_launch_event", "onResponseBlutooth"));
        page.call("ble_launch", "stopCheckBlutooth", null);
    }
}
