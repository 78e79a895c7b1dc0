package com.meizu.cloud.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.meizu.cloud.pushsdk.pushservice.MzPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.PushServer;
import standin.server.StandIns;

/**
 * The push jobs through the app's push client and the push server stand-in: register from app start, a pushed
 * message shown, the connection kept (heartbeat, dropped connection, control command), unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    static final String IMEI = "860000000000017";
    static final String SERIAL = "SNPUSH0017";

    Application app;
    PushServer server;

    void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** The next start of the push service (other services the receivers start are passed over). */
    Intent nextPushCommand() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && MzPushService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("push service not started");
    }

    /** The next start of a service by this action (earlier starts are passed over), or null. */
    Intent started(String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    int redirects() {
        int n = 0;
        for (String r : StandIns.startAll().requests()) {
            if (r.contains(PushServer.HOST + "/nebula/redirect")) n++;
        }
        return n;
    }

    @Test
    public void registerPushUnregister() throws Exception {
        // alarms go off as the clock moves, as on a device
        ShadowAlarmManager.setAutoSchedule(true);
        app = RuntimeEnvironment.getApplication();
        StandIns.startAll();
        server = PushServer.get();
        // a Meizu phone without the vendor ROM: the client signs in with the device's serial (MD5_MEIZU)
        ShadowBuild.setBrand("Meizu");
        ShadowBuild.setSerial(SERIAL);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        server.addDevice(IMEI, SERIAL);

        // app start registered (HAppManager.init); the push service runs the channel and the receiver gets the push id
        Intent start = nextPushCommand();
        ServiceController<MzPushService> service = Robolectric.buildService(MzPushService.class, start).create().startCommand(0, 1);
        await("push id", () -> server.pushId(IMEI, app.getPackageName()) != null
                && server.pushId(IMEI, app.getPackageName()).equals(PushManager.getPushId(app)));

        // a message pushed to the app becomes a notification
        assertEquals(1, server.push(app.getPackageName(), "{\"ctl\":{\"pushType\":\"1\"},\"statics\":{\"taskId\":\"9\",\"time\":\"1\"}}",
                "{\"code\":1,\"title\":\"Walk more\",\"data\":\"10000 steps today\"}"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.meizu.flyme.push.MESSAGE", open.getAction());
        assertEquals(1, open.getIntExtra("push_message_code", -1));
        assertEquals("10000 steps today", open.getStringExtra("push_message_body"));

        // the same delivery reaches the hybrid update receiver: the update fields start the H5 update
        assertEquals(1, server.push(app.getPackageName(), "{\"ctl\":{\"pushType\":\"1\"},\"statics\":{\"taskId\":\"12\",\"time\":\"4\"}}",
                "{\"check\":true,\"moduleId\":1}"));
        await("h5 update", () -> {
            Intent update = started("com.meizu.hybrid.update.HybridUpdateService");
            return update != null && "{\"check\":true,\"moduleId\":1}".equals(update.getStringExtra("data"));
        });

        // a notification message is shown by the push SDK and opens the app with the message; a long one
        // comes compressed
        int shown = shadowOf(nm).getAllNotifications().size();
        int packed = server.compressed();
        String report = "Your weekly report is ready:" + " 10000 steps".repeat(40);
        assertEquals(1, server.push(app.getPackageName(), "{\"ctl\":{\"pushType\":\"0\"},\"statics\":{\"taskId\":\"11\",\"time\":\"3\"}}",
                "{\"title\":\"Health week\",\"content\":\"" + report + "\"}"));
        await("sdk notification", () -> shadowOf(nm).getAllNotifications().size() > shown);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, shadowOf(nm).getAllNotifications().size());
        Notification sdk = null;
        for (Notification each : shadowOf(nm).getAllNotifications()) {
            if ("Health week".equals(String.valueOf(shadowOf(each).getContentTitle()))) sdk = each;
        }
        assertNotNull(sdk);
        Intent launch = shadowOf(sdk.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName(), launch.getPackage() != null ? launch.getPackage() : launch.getComponent().getPackageName());
        assertTrue(launch.getStringExtra("pushMessage").contains(report));
        assertEquals(packed + 1, server.compressed());
        // a second one leaves the first one opening with its own message
        assertEquals(1, server.push(app.getPackageName(), "{\"ctl\":{\"pushType\":\"0\"},\"statics\":{\"taskId\":\"13\",\"time\":\"5\"}}",
                "{\"title\":\"Health day\",\"content\":\"8000 steps\"}"));
        await("second sdk notification", () -> shadowOf(nm).getAllNotifications().size() > shown + 1);
        assertTrue(shadowOf(sdk.contentIntent).getSavedIntent().getStringExtra("pushMessage").contains(report));

        // the heartbeat runs when its interval is up
        int pings = server.pings();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        await("ping", () -> server.pings() > pings);
        // a dropped connection is made again, signed in, and messages still arrive
        int signIns = server.signIns();
        server.dropAll();
        await("reconnected", () -> server.signIns() > signIns && server.devices().contains(IMEI));
        // control commands: fetch the server settings again; move to the servers listed
        int redirects = redirects();
        server.forceRedirect();
        await("redirect fetched", () -> redirects() > redirects);
        int moved = server.signIns();
        server.changeServer(PushServer.HOST + ":" + server.port());
        await("moved", () -> server.signIns() > moved && server.devices().contains(IMEI));
        assertEquals(1, server.push(app.getPackageName(), "{\"ctl\":{\"pushType\":\"1\"},\"statics\":{\"taskId\":\"10\",\"time\":\"2\"}}",
                "{\"code\":2,\"title\":\"Fans\",\"data\":\"a new fan\"}"));
        await("notification after reconnect", () -> shadowOf(nm).getNotification(2) != null);

        // a device the server does not know is refused: the client asks for new server settings, and
        // signs in again once the server knows it
        server.addDevice(IMEI, "SNUNKNOWN");
        int refusals = server.refusals();
        int asked = redirects();
        server.dropAll();
        await("refused", () -> server.refusals() > refusals && redirects() > asked);
        int back = server.signIns();
        server.addDevice(IMEI, SERIAL);
        await("signed in again", () -> server.signIns() > back && server.devices().contains(IMEI));

        // unregister
        PushManager.unRegister(app);
        Intent stop = nextPushCommand();
        service.withIntent(stop).startCommand(0, 2);
        await("unregistered", () -> server.pushId(IMEI, app.getPackageName()) == null && PushManager.getPushId(app) == null);
    }
}
