package com.meizu.health.app.mband;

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
import android.os.Looper;
import android.webkit.WebView;

import com.desay.corn.blelab.DsBluetoothConnector;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.Bench;
import com.meizu.health.jsbridge.BleLaunchHandler;
import com.meizu.health.service.ProxyService;
import com.meizu.hybrid.BridgePage;
import com.meizu.hybrid.controller.Hybrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job J5: a tab page opens the band page (MBandActivity), which gets the band from ProxyService and drives it. */
@RunWith(RobolectricTestRunner.class)
public class BandPageTest {
    private static final String H5 = "http://h5.example/band/index.html";
    private Application app;

    @After
    public void tearDown() throws Exception {
        Bench.close();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Bench.signIn(app, 7);
        Bench.fresh(BandDbHelper.class.getName());
        DsBluetoothConnector.reset();
        HealthDataDbHelper.getInstance(app).insertBleHardware(1, "B521", "Meizu band", BandTest.PKG);
        Bench.plugins(app);
    }

    private static String navigate(WebView web, String url) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void openFromATabPageThenScanConnectAndBind() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        BridgePage tabPage = new BridgePage(tab);
        tab.setContentView(tabPage);
        Hybrid hybrid = new Hybrid();
        Hybrid.Builder builder = new Hybrid.Builder();
        builder.registerCustomHandler(new BleLaunchHandler(tab, tabPage, null));
        hybrid.register(tab, null, tabPage, builder);
        tabPage.call("ble_launch", "open", "{\"deviceId\":1,\"h5Url\":\"" + H5 + "\"}", null);

        Intent open = shadowOf(tab).getNextStartedActivity();
        ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
        assertEquals(MBandActivity.class.getName(), target.activityInfo.name);
        ProxyService proxy = Robolectric.buildService(ProxyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                proxy.onBind(null));
        MBandActivity bandPage = Robolectric.buildActivity(MBandActivity.class,
                new Intent(open).setClassName(app, target.activityInfo.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = bandPage.webView;
        assertEquals(H5, shadowOf(web).getLastLoadedUrl());

        DsBluetoothConnector.band(BandTest.MAC);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BandTest.MAC);
        shadowOf(device).setName("B521-0A");
        navigate(web, "flyme://ble_device_event/listen?req_sn=1");
        navigate(web, "flyme://ble_device/scan");
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(device, -50, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String found = shadowOf(web).getLastLoadedUrl();
        assertTrue(found, found.contains("onFindDevice") && found.contains(BandTest.MAC));

        navigate(web, "flyme://ble_device/connect?value=" + Uri_encode("{\"address\":\"" + BandTest.MAC + "\"}"));
        String bound = navigate(web, "flyme://ble_device/setBind?value="
                + Uri_encode("{\"deviceId\":1,\"deviceAddress\":\"" + BandTest.MAC + "\"}"));
        assertTrue(bound, bound.contains("setBind") && bound.contains("\"status\":1"));
    }

    private static String Uri_encode(String s) {
        return android.net.Uri.encode(s);
    }
}
