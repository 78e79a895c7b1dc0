/*
 * Drives the device plug-ins end to end inside Robolectric. For every test, setUp signs a user in
 * through the login page, posts that user's profile, and starts the app from its launcher intent.
 * It then wraps the health tab's web view in an AppPage. Tests send bridge calls (ble_launch,
 * ble_device and their _event listeners) through that page or through a device search page. They
 * check the notifyWeb events, started intents, files, service state and database rows that follow.
 * Every activity is opened through open so that tearDown can destroy it, and host tracks the
 * activity whose started intents a test reads.
 */
package com.meizu.health.plugin;

import static com.meizu.health.Waits.waitFor;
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
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.meizu.health.R;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.health.launch.LaunchActivity;
import com.meizu.health.main.ui.main.HealthFragment;
import com.meizu.health.main.ui.main.MainActivity;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.ucenter.WebUCenterActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowEnvironment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.desay.corn.blelab.DsBluetoothConnector;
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
 * The device plug-ins as the user meets them after the app's start: the health tab's page finds, downloads and opens
 * a device plug-in with ble_launch; the device pages bind ProxyService; ble_device drives the
 * plug-in's IBleDevice and its callbacks come back as ble_device_event; the start stored the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
    /**
     * Package of the plug-in that device id 2 maps to, as the test of the stored device rows
     * checks.
     */
    static final String SCALE_PKG = "com.meizu.health.app.fenvatia";
    /**
     * URL passed as h5Url when opening device 2; the opened page's web view must have loaded
     * exactly this URL.
     */
    static final String SCALE_PAGE = "https://h5.example/device/fenvatia/index.html";

    private Application app;
    /**
     * Created once per test, then handed to every bindService for its component and queried
     * directly for a plug-in's device.
     */
    private ProxyService service;
    /**
     * Controllers in opening order, so tearDown can unwind them from the last one opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Activity whose started intents the tests read: the main activity after startApp, replaced by
     * the search activity whenever searchPage is used.
     */
    private Activity host;
    private MainActivity main;
    private AppPage healthTab;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIns.startAll();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the system starts ProxyService for the screens that bind it
        service = Robolectric.setupService(ProxyService.class);
        // Makes any bindService for ProxyService's component connect to this instance's binder,
        // which is how the device pages reach the service above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.onBind(null));
        // Runs before every test, so each test starts on the health tab with a signed-in user who
        // has a profile.
        startApp();
    }

    @After
    public void tearDown() {
        // Destroys activities in reverse: pages started from earlier activities go first.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** A signed-in user with a profile starts the app from the launcher to the main screen's health tab. */
    private void startApp() throws Exception {
        // A bare activity acts only as the caller of requestLogin, so the login screen it starts
        // can be taken from its started intents.
        Activity caller = open(Activity.class, new Intent());
        UCenterMgr.get().requestLogin(caller, null);
        WebUCenterActivity login = open(WebUCenterActivity.class, shadowOf(caller).getNextStartedActivity());
        WebView loginView = findWebView(login.getWindow().getDecorView());
        // Giving the login page's client the authorize-done URL with an access token finishes
        // sign-in; hasLogined only turns true once that is processed, hence the wait.
        shadowOf(loginView).getWebViewClient().shouldOverrideUrlLoading(loginView,
                "http://community.example/user/authorize/done?access_token=plugin-user");
        waitFor(() -> UCenterMgr.get().hasLogined());
        // Posts the profile with the new token (sex, birthday, height 170, weight 65); the 200
        // check fails setup if the profile was not accepted.
        HttpURLConnection c = (HttpURLConnection) new URL("http://detail-api.example/user/update?iottoken="
                + UCenterMgr.get().getToken() + "&sex=1&birthday=19900101&height=170&weight=65").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the launcher activity through the package manager and pins the intent to it by
        // class name, as the system would.
        launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        Activity start = open(LaunchActivity.class, launcher);
        // Runs tasks the launch screen scheduled within three seconds; waitFor then polls until it
        // has started the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // The intent peeked above is taken here and opens MainActivity.
        main = open(MainActivity.class, shadowOf(start).getNextStartedActivity());
        host = main;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HealthFragment) {
                // The health tab keeps its web view as the first child of its R.id.layout_webView
                // container.
                WebView view = (WebView) ((ViewGroup) f.getView().findViewById(R.id.layout_webView)).getChildAt(0);
                // The tab loads its page after setup; the AppPage is built only once a URL exists,
                // so that URL becomes its first entry.
                waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
                healthTab = new AppPage(view);
            }
        }
        // Setup fails here if no HealthFragment was attached to the main activity.
        assertNotNull(healthTab);
    }

    /**
     * Depth-first search in child order; returns the first WebView met, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device search page of a device, as ble_launch.search opens it. */
    private AppPage searchPage(int deviceId, String h5Url) {
        // host switches to the search activity, so later open calls are read from the intents it
        // starts.
        host = open(BleSearchWebActivity.class, new Intent(app, BleSearchWebActivity.class)
                .putExtra("deviceId", deviceId).putExtra("h5Url", h5Url));
        return pageOf(host);
    }

    private static AppPage pageOf(Activity activity) {
        // Relies on the layout placing the WebView as the first child of the content view's first
        // child; pump then moves the first loads into loaded.
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        AppPage page = new AppPage(view);
        page.pump();
        return page;
    }

    @Test
    public void findLoadAndFindAgain() throws Exception {
        AppPage page = healthTab;
        // Subscribes to ble_launch_event before the request whose answer arrives as that event.
        page.call("ble_launch_event", "listen", null);
        page.call("ble_launch", "findBundle", "{\"deviceId\":2}");
        // Before any download, findBundle answers install false for device 2.
        assertEquals("{\"value\":{\"op\":\"onCompleteFindBundle\",\"value\":{\"deviceId\":2,\"install\":false}}}",
                page.await("ble_launch_event", "onCompleteFindBundle"));

        page.call("ble_launch", "loadBundle", "{\"deviceId\":2}");
        // await returns on the first onComplete; the loop then pumps for about 500 ms (25 × 20
        // ms), so a second onComplete would be counted.
        page.await("ble_launch_event", "\"op\":\"onComplete\"");
        // the download's 100 and its completed status end in one onComplete
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            page.pump();
        }
        assertEquals(1, page.events("ble_launch_event").stream().filter(e -> e.contains("\"op\":\"onComplete\"")).count());
        assertTrue(page.events("ble_launch_event").contains(
                "{\"value\":{\"op\":\"onDownloading\",\"value\":{\"progress\":0}}}"));
        assertTrue(page.events("ble_launch_event").contains(
                "{\"value\":{\"op\":\"onDownloading\",\"value\":{\"progress\":100}}}"));
        // The file name is the package with dots turned into underscores, prefixed with lib and
        // ending in .so.
        assertTrue(new File(FileUtils.getDownloadBundlePath(), "libcom_meizu_health_app_fenvatia.so").isFile());
        // the bundle is registered under the device code the server gave
        assertEquals("http://m.jaltador.net/demo/fenvatia", String.valueOf(Small.findBundleUri(SCALE_PKG)));

        // Clearing matters because await scans every loaded URL: without it, the first
        // onCompleteFindBundle with install false would be returned again.
        page.loaded.clear();
        page.call("ble_launch", "findBundle", "{\"deviceId\":2}");
        assertEquals("{\"value\":{\"op\":\"onCompleteFindBundle\",\"value\":{\"deviceId\":2,\"install\":true}}}",
                page.await("ble_launch_event", "onCompleteFindBundle"));
    }

    /** Loads the scale's plug-in through the page as a new user would. */
    private void load(AppPage page, int deviceId) throws Exception {
        // Only waits for the first onComplete; events after it may still be queued.
        page.call("ble_launch_event", "listen", null);
        page.call("ble_launch", "loadBundle", "{\"deviceId\":" + deviceId + "}");
        page.await("ble_launch_event", "\"op\":\"onComplete\"");
    }

    @Test
    public void openAndSearchStartTheDevicePages() throws Exception {
        AppPage page = healthTab;
        // The plug-in is loaded first; openBeforeThePluginIsLoadedOpensNothing shows that open
        // starts nothing otherwise.
        load(page, 2);
        // After clearing, only messages logged by open and the device page remain, so the
        // HybridExtra check below cannot match an earlier line.
        ShadowLog.clear();
        page.call("ble_launch", "open", "{\"deviceId\":2,\"h5Url\":\"" + SCALE_PAGE + "\"}");
        // open starts BleWebActivity from the main activity, carrying the package name and a
        // small-query built from the device id.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(BleWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(SCALE_PKG, open.getStringExtra("pkgName"));
        assertEquals("?deviceId=2", open.getStringExtra("small-query"));

        // Opening that intent for real binds ProxyService through the binder registered in setUp.
        AppPage devicePage = pageOf(open(BleWebActivity.class, open));
        assertTrue(devicePage.loaded.contains(SCALE_PAGE));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("HybridExtra add")));

        // search does not need a loaded plug-in; it only starts the search activity with deviceId
        // and h5Url copied from the call.
        page.call("ble_launch", "search", "{\"deviceId\":1,\"h5Url\":\"https://h5.example/device/mband/search.html\"}");
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals(BleSearchWebActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("deviceId", 0));
        assertEquals("https://h5.example/device/mband/search.html", search.getStringExtra("h5Url"));
    }

    @Test
    public void bleDeviceDrivesTheBandAndItsCallbacksComeBack() throws Exception {
        // Runtime Bluetooth permissions are granted and the adapter enabled before the scan
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
        // reset clears the connector's static bands; battery 87 is the value checkBattery must
        // report back.
        DsBluetoothConnector.reset();
        DsBluetoothConnector.Band band = DsBluetoothConnector.band("D1:C9:00:00:00:01");
        band.battery = 87;

        AppPage page = healthTab;
        page.call("ble_device_event", "listen", null);
        page.call("ble_device", "scan", null);
        android.bluetooth.BluetoothDevice found = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(band.address);
        shadowOf(found).setName("B521-01");
        // Delivers the advertisement (RSSI -58, empty scan record) directly to each LE scan
        // callback the scan registered.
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
        AppPage page = healthTab;
        page.call("ble_launch_event", "listen", null);
        // Device 99 has no plug-in on the server, so the load ends in onError; the check also
        // excludes onCompleteFindBundle, since it matches any event containing onComplete.
        page.call("ble_launch", "loadBundle", "{\"deviceId\":99}");
        page.await("ble_launch_event", "\"op\":\"onError\"");
        assertTrue(page.events("ble_launch_event").stream().noneMatch(e -> e.contains("onComplete")));
    }

    @Test
    public void aScaleWhoseAdapterTakesOnlyAContextStillGetsItsDevice() throws Exception {
        // Starts from the search page rather than the health tab, so host is the search activity
        // when open is read.
        AppPage page = searchPage(3, "https://h5.example/device/ryfit/search.html");
        load(page, 3);
        page.call("ble_launch", "open", "{\"deviceId\":3,\"h5Url\":\"https://h5.example/device/ryfit/index.html\"}");
        Intent open = shadowOf(host).getNextStartedActivity();
        assertTrue(pageOf(open(BleWebActivity.class, open)).loaded.contains("https://h5.example/device/ryfit/index.html"));
        // Once the device page is open, the service holds the ryfit package's device, created as
        // that plug-in's BleDeviceAdapter.
        assertTrue(service.getBleDevice("com.meizu.health.app.ryfit") instanceof com.meizu.health.app.ryfit.BleDeviceAdapter);
    }

    @Test
    public void openBeforeThePluginIsLoadedOpensNothing() throws Exception {
        AppPage page = searchPage(2, SCALE_PAGE);
        page.call("ble_launch", "open", "{\"deviceId\":2,\"h5Url\":\"" + SCALE_PAGE + "\"}");
        // No loadBundle first, so open starts no activity at all.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void loadingAPluginTheAppHoldsCompletesWithoutDownload() throws Exception {
        // The request count before the load must equal the one after, showing that device 1's
        // plug-in needed no server call.
        int queries = Backend.get().requests().size();
        AppPage page = searchPage(1, "https://h5.example/device/mband/search.html");
        load(page, 1);
        assertTrue(page.events("ble_launch_event").stream().noneMatch(e -> e.contains("onDownloading")));
        assertEquals(queries, Backend.get().requests().size());
    }

    @Test
    public void bluetoothSwitchedOnWhileThePageChecksIsReported() throws Exception {
        BluetoothAdapter bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts off, so the first checkBlutooth answer has open false.
        shadowOf(bt).setEnabled(false);
        AppPage page = searchPage(2, SCALE_PAGE);
        page.call("ble_launch_event", "listen", null);
        page.call("ble_launch", "checkBlutooth", null);
        assertEquals("{\"value\":{\"value\":{\"open\":false},\"op\":\"onResponseBlutooth\"}}",
                page.await("ble_launch_event", "onResponseBlutooth"));
        // Cleared so the second await cannot return the earlier open-false answer.
        page.loaded.clear();
        // the user switches Bluetooth on
        shadowOf(bt).setEnabled(true);
        // While checking is active, a STATE_ON broadcast leads to a second onResponseBlutooth, now
        // with open true.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("{\"value\":{\"value\":{\"open\":true},\"op\":\"onResponseBlutooth\"}}",
                page.await("ble_launch_event", "onResponseBlutooth"));
        // Ends the check started above.
        page.call("ble_launch", "stopCheckBlutooth", null);
    }

    @Test
    public void theStartStoresTheKnownDevicesAndTheUsersRecordTables() {
        // Relies only on startApp: the start wrote device rows 1 to 3 and created records_ and
        // last_record_ tables for the signed-in uid, and the sqlite_master query must find both
        // tables.
        HealthDataDbHelper db = HealthDataDbHelper.getInstance(app);
        assertEquals("com.meizu.health.app.mband", db.queryBleHardware(1).get("pkgName").getAsString());
        assertEquals(SCALE_PKG, db.queryBleHardware(2).get("pkgName").getAsString());
        assertEquals("com.meizu.health.app.ryfit", db.queryBleHardware(3).get("pkgName").getAsString());
        int uid = HealthDataPerf.getUid(app);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?)",
                new String[] {"records_" + uid, "last_record_" + uid})) {
            assertEquals(2, c.getCount());
        }
    }
}
