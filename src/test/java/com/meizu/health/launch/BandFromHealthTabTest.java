package com.meizu.health.launch;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.desay.corn.blelab.DsBluetoothConnector;
import com.meizu.health.R;
import com.meizu.health.app.mband.MBandActivity;
import com.meizu.health.device.Bench;
import com.meizu.health.main.ui.main.MainActivity;
import com.meizu.health.service.ProxyService;
import com.meizu.health.ucenter.UCenterMgr;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandIns;

/** From the app's start: the Health tab's page opens the band page, which finds, connects and binds the band. */
@RunWith(RobolectricTestRunner.class)
public class BandFromHealthTabTest {
    /**
     * The one band address used throughout: it is announced with `DsBluetoothConnector.band`,
     * looked up on the adapter, sent in the connect and bind JSON, and expected in the scan reply.
     */
    private static final String MAC = "D4:36:39:00:10:0A";
    /**
     * Passed as `h5Url` in the launch call; the band page counts as open only once its WebView has
     * loaded exactly this URL.
     */
    private static final String BAND_PAGE = "http://h5.example/iot/device/mband";
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        // External storage is reported as mounted, so code that checks the storage state sees it
        // as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The adapter is switched on in the shadow, so the band page's scan is not refused for a
        // disabled radio.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both are cleared before the test; `Bench` is closed again in tearDown.
        Bench.close();
        DsBluetoothConnector.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the screens opened through `AppStartTest.open`.
        new AppStartTest().closeScreens();
        Bench.close();
    }

    /** The page's part: a bridge call with a value; returns the last URL the app loaded into the page. */
    private static String call(WebView web, String key, String method, String value) {
        Uri.Builder b = new Uri.Builder().scheme("flyme").authority(key).appendPath(method);
        // A null value adds no query parameter, as with the `listen` and `scan` calls.
        if (value != null) {
            b.appendQueryParameter("value", value);
        }
        // The WebView client must claim the URL by returning true, or the test fails here.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, b.build().toString()));
        // Runs the tasks posted to the main thread, so the app's reply has reached the page before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest load is returned, so an earlier reply from the same call is hidden by a
        // later one.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void healthTabOpensTheBandPageThatBindsTheBand() throws Exception {
        Activity caller = AppStartTest.open(Activity.class, new Intent());
        UCenterMgr.get().requestLogin(caller, null);
        AppStartTest.signIn(caller, "carol");
        // Posts the signed-in user's sex, birthday, height and weight with the token just
        // obtained; a status other than 200 fails the test before the app is started.
        HttpURLConnection c = (HttpURLConnection) new URL("http://detail-api.example/user/update?iottoken="
                + UCenterMgr.get().getToken() + "&sex=1&birthday=19900101&height=170&weight=65").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();

        // The launcher activity is resolved from the package, not named directly.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Activity start = AppStartTest.open(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        // Advances the main clock by three seconds, so a start of the next screen that is posted
        // with a delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // `peek` leaves the intent in place; `getNextStartedActivity` below then takes it.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // ProxyService is created directly and registered, so a `bindService` for that component
        // receives this binder.
        ProxyService proxy = Robolectric.buildService(ProxyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                proxy.onBind(new Intent(app, ProxyService.class)));
        MainActivity main = AppStartTest.open(MainActivity.class, next);
        // Waits for the main screen's first page load.
        waitFor(() -> AppStartTest.loadedUrls(main).size() == 1);

        WebView health = null;
        // Takes the first fragment whose view holds `layout_webView`; if none does, `health` stays
        // null and the bridge call fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.layout_webView) != null) {
                health = AppStartTest.webViewIn((ViewGroup) f.getView().findViewById(R.id.layout_webView));
                break;
            }
        }
        // Asks the Health page to open device 1 at BAND_PAGE.
        call(health, "ble_launch", "open", "{\"deviceId\":1,\"h5Url\":\"" + BAND_PAGE + "\"}");
        Intent open = shadowOf(main).getNextStartedActivity();
        // The started intent is resolved to check that it targets MBandActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
        assertEquals(MBandActivity.class.getName(), target.activityInfo.name);
        MBandActivity bandPage = AppStartTest.open(MBandActivity.class,
                new Intent(open).setClassName(app, target.activityInfo.name));
        WebView web = AppStartTest.findWebView(bandPage.getWindow().getDecorView());
        waitFor(() -> BAND_PAGE.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(BAND_PAGE, shadowOf(web).getLastLoadedUrl());

        // the band page finds, connects and binds the band
        DsBluetoothConnector.band(MAC);
        // The adapter's device for the same address; naming it gives the scan result a device
        // name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("B521-0A");
        call(web, "ble_device_event", "listen", null);
        call(web, "ble_device", "scan", null);
        // Delivers one result, RSSI -50 with an empty scan record, to every callback that the scan
        // registered.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(device, -50, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String found = shadowOf(web).getLastLoadedUrl();
        // The reply must carry both the callback name and the band's address; the URL is the
        // failure message.
        assertTrue(found, found.contains("onFindDevice") && found.contains(MAC));
        call(web, "ble_device", "connect", "{\"address\":\"" + MAC + "\"}");
        // The bind reply is the last URL loaded and must report `"status":1`.
        String bound = call(web, "ble_device", "setBind", "{\"deviceId\":1,\"deviceAddress\":\"" + MAC + "\"}");
        assertTrue(bound, bound.contains("setBind") && bound.contains("\"status\":1"));
    }
}
