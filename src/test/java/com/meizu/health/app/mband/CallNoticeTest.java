/*
 * Checks that an incoming call reaches the connected band through the phone-state broadcast and
 * ProxyService. The Contacts provider answers lookups with one name for the caller's number. The
 * setup enables Bluetooth, signs in, registers the band hardware and loads the plug-ins. It then
 * creates ProxyService and connects its band adapter with call display switched on. The phoneState
 * helper sets the call state and sends the broadcast, then hands the newest ProxyService start
 * intent to the service by hand. Each test then reads what the band object recorded.
 */
package com.meizu.health.app.mband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.desay.corn.blelab.DsBluetoothConnector;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.device.Bench;
import com.meizu.health.device.DeviceEvents;
import com.meizu.health.device.IBleDevice;
import com.meizu.health.service.ProxyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A ringing phone shows the caller on the band, through PhoneBroadcastReceiver and ProxyService. */
@RunWith(RobolectricTestRunner.class)
public class CallNoticeTest {
    private static final String CALLER = "13800138000";

    /** The phone's contacts: one person. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            // Only the caller's number, passed as the first selection argument, gets a row. Any
            // other number gets an empty cursor, so the app finds no name.
            if (CALLER.equals(args[0])) {
                // The stored name has a space in it, but the band is expected to show it without
                // one.
                c.addRow(new Object[] {CALLER, "张 三"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private ServiceController<ProxyService> proxy;
    private DsBluetoothConnector.Band band;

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
        // Registering under the contacts authority sends the app's contact lookups to this
        // provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        band = DsBluetoothConnector.band(BandTest.MAC);
        // the Health tab has the band adapter from ProxyService, connected, with call display switched on
        proxy = Robolectric.buildService(ProxyService.class).create();
        // The adapter is set up in order: init, a callback, connect, then call display on. Idling
        // the main looper afterwards runs the work these steps queued, before any test rings.
        IBleDevice device = proxy.get().getBleDevice(BandTest.PKG);
        device.init(false);
        device.setCallback(new DeviceEvents());
        device.connect(BandTest.MAC);
        device.send("callDisplay", "1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phoneState(int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        // The broadcast carries the caller's number, which the receiver looks up in the contacts
        // above.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", CALLER));
        shadowOf(Looper.getMainLooper()).idle();
        // Started services are only recorded here, not run. The last ProxyService intent, the one
        // this broadcast caused, is delivered through startCommand. If none was started, size() -
        // 1 is -1 and get throws.
        java.util.List<Intent> notices = Bench.started(app, ProxyService.class);
        proxy.withIntent(notices.get(notices.size() - 1)).startCommand(0, 1);
    }

    @Test
    public void ringingShowsTheCallerAndHangingUpClearsIt() {
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("张三", band.message);
        assertEquals(1, band.messageType);
        assertTrue(band.phoneCall);

        phoneState(TelephonyManager.CALL_STATE_IDLE);
        // Going back to idle clears the band's call flag, while the message of the earlier ring is
        // not checked.
        assertFalse(band.phoneCall);
    }

    @Test
    public void withCallDisplayOffTheBandShowsNothing() {
        // Display is switched off on the same adapter the setup connected, so ringing must leave
        // the band's message null.
        proxy.get().getBleDevice(BandTest.PKG).send("callDisplay", "0");
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(null, band.message);
    }
}
