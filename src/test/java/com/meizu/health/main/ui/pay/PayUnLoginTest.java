/*
 * Tests the pay flow that runs without a store login. The host activity starts it, a pay-type menu
 * opens, and chosen payments and errors are reported as toasts. setUp signs in a fresh buyer,
 * grants the phone-state permission and sets a device id and serial, which the pay SDK needs to
 * register the device. The first test follows a normal order through to a payment reported as
 * unpaid. The second forces three failures in turn: a reply with a bad signature, no active
 * network, and no device id. It checks that each gives its own toast message, and that the failed
 * registration stores no device info and the offline attempt sends no request.
 */
package com.meizu.health.main.ui.pay;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.meizu.flyme.indpay.storage.ServerDeviceInfo;
import com.meizu.flyme.indpay.storage.StorageManager;
import com.meizu.health.R;
import com.meizu.health.utils.HPerfSet;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Backend;
import standin.server.PayRoutes;
import standin.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PayUnLoginTest {
    /**
     * The application whose shadow holds the granted permissions and whose system services the
     * tests reconfigure.
     */
    private Application app;
    /**
     * A bare Activity that serves only as the host the pay calls need to show dialogs and toasts.
     */
    private Activity activity;

    @Before
    public void setUp() {
        StandIns.startAll();
        app = RuntimeEnvironment.getApplication();
        HPerfSet.get().init(app);
        String token = Backend.get().signIn("buyer" + System.nanoTime());
        HPerfSet.putString("key_ucenter_token", token);
        // The uid is taken from the token's characters between index 2 and the first '-', the same
        // way WebActivityTest reads it.
        HPerfSet.putInt("key_ucenter_uid", Integer.parseInt(token.substring(2, token.indexOf('-'))));
        // The phone's identifiers the pay SDK signs with.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting READ_PHONE_STATE first lets the device id set here be read back; the second
        // test later clears it to null.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        ShadowBuild.setSerial("SN0001");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void payUnLoginListsPayTypesAndReportsTheUnpaidChannel() throws Exception {
        // Counts the orders first, so the one this test adds can be found by position.
        int orders = PayRoutes.orders().size();

        HPayManager.get().extPayUnLogin(activity, "");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // Order and payment made at the store, the device registered at the pay server.
        assertEquals(orders + 1, PayRoutes.orders().size());
        // The new trade is taken at position orders in the server's order collection, the position
        // just after the earlier count.
        PayRoutes.Trade trade = PayRoutes.orders().values().toArray(new PayRoutes.Trade[0])[orders];
        // The order total the store computed, kept as a string with two decimals.
        assertEquals("58.70", trade.totalFee);
        ServerDeviceInfo device = StorageManager.getServerDeviceInfo(app);
        assertNotNull(device);
        // The device id stored locally must be one the pay server registered, and the same id the
        // trade was made with.
        assertTrue(PayRoutes.devices().contains(device.getDid()));
        assertEquals(device.getDid(), trade.deviceId);

        // The pay types, by name.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = menu.findViewById(R.id.content_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("微信支付", list.getAdapter().getItem(0));
        assertEquals("支付宝", list.getAdapter().getItem(1));

        // Chooses item 1 from the menu. The trade then records channel "11", and the toast reports
        // the unpaid result that the server returns.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("11", trade.payChannel);
        assertEquals("支付失败：unpaid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badReplySignNoNetworkAndNoDeviceDataGiveTheSdksErrors() throws Exception {
        Backend backend = Backend.get();
        // Replaces the device registration route with a reply whose sign cannot match, so
        // registration fails when the SDK checks the signature.
        backend.route("pay-service.example", "/api/device/register",
                r -> Backend.Response.ok("{\"device_id\":\"d1\",\"device_key\":\"k1\",\"sign\":\"0123456789abcdef\"}"));
        try {
            HPayManager.get().payUnLogin(activity, "prepay");
            waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            // The finally block reinstalls the normal pay routes even when the wait fails, so the
            // later steps in this test do not hit the broken route.
            PayRoutes.install(backend);
        }
        assertEquals("支付失败：返回内容签名错误", ShadowToast.getTextOfLatestToast());
        // A registration rejected for its signature leaves no device info stored.
        assertNull(StorageManager.getServerDeviceInfo(app));

        // Counts backend requests before going offline, so the test can show that the offline
        // attempt sends nothing.
        int requests = backend.requests().size();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HPayManager.get().payUnLogin(activity, "prepay");
        // This failure is reported on the main thread without any network call, so one idle of the
        // looper is enough; no polling wait is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败：网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, backend.requests().size());

        // No IMEI: the SDK's own message (its R id pinned in public.xml).
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        HPayManager.get().payUnLogin(activity, "prepay");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败：读取设备信息失败，无法支付", ShadowToast.getTextOfLatestToast());
    }
}
