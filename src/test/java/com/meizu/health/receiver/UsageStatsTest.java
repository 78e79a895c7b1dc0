/*
 * Sends HCommonReceiver's bind and step broadcasts and a web page share through the running app,
 * signed in against the local backend. Each event is checked to arrive at the stats route as a
 * "uid:type:..." string. The stats list only grows, so every check indexes from the size read
 * before the first broadcast. Entries arrive asynchronously, so the test polls with waitFor.
 */
package com.meizu.health.receiver;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.meizu.health.main.ui.main.MainActivity;
import com.meizu.health.service.ProxyService;
import com.meizu.health.utils.HPerfSet;
import com.meizu.hybrid.BridgePage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;

import standin.server.Backend;
import standin.server.SettingsRoutes;
import standin.server.StandIns;

/** The bind and step broadcasts reach HCommonReceiver, a share reaches the main screen, and the stats server counts them. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    @Test
    public void bindAndStepBroadcastsAreCounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.startAll();
        HPerfSet.get().init(app);
        // The nanoTime suffix keeps the user name unique. The token and uid go into HPerfSet,
        // which must be initialised first, under the keys the app reads for its session.
        String token = Backend.get().signIn("stats" + System.nanoTime());
        int uid = Backend.get().uidOfToken(token);
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", uid);
        int before = SettingsRoutes.stats().size();

        app.sendBroadcast(new Intent(HCommonReceiver.ACTION_ANALYSIS_BIND).putExtra("deviceId", 3));
        waitFor(() -> SettingsRoutes.stats().size() > before);
        // A bind event is recorded as type 4 under the signed-in uid; the device id 3 is not part
        // of the check.
        assertTrue(SettingsRoutes.stats().get(before).startsWith(uid + ":4:"));

        // steps are counted once each 8000 are passed
        app.sendBroadcast(new Intent(HCommonReceiver.ACTION_ANALYSIS_STEP).putExtra("step", 7999));
        // 7999 stays below the threshold, 8200 crosses 8000 and gives one entry, and 9000 is
        // already past it. So exactly one step entry, of type 2, is expected.
        app.sendBroadcast(new Intent(HCommonReceiver.ACTION_ANALYSIS_STEP).putExtra("step", 8200));
        app.sendBroadcast(new Intent(HCommonReceiver.ACTION_ANALYSIS_STEP).putExtra("step", 9000));
        waitFor(() -> SettingsRoutes.stats().size() > before + 1);
        // The sleep leaves time for any extra step entry to arrive, so the exact-size check below
        // would catch a second one.
        Thread.sleep(300);
        List<String> stats = SettingsRoutes.stats();
        assertEquals(before + 2, stats.size());
        assertTrue(stats.get(before + 1).startsWith(uid + ":2:"));

        // a page's share (web.shareMessage) reaches the main screen, which counts it (5, SHARE; no topic: 0)
        ProxyService proxy = Robolectric.buildService(ProxyService.class).create().get();
        // MainActivity's bind to ProxyService receives the binder of the instance built just
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                proxy.onBind(new Intent(app, ProxyService.class)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Opens the web page and calls web.shareMessage on its web view as page script would,
        // passing a url, a title and an empty img.
        BridgePage.call(BridgePage.webViewOf(BridgePage.openWebActivity("http://web.example/iot/health")), "web",
                "shareMessage", "{\"url\":\"http://web.example/iot/post/9\",\"title\":\"Run\",\"img\":\"\"}", null);
        // Runs delayed main-looper work for 600 ms so the share can reach MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        waitFor(() -> SettingsRoutes.stats().size() > before + 2);
        // A share is recorded as type 5, with 0 as its last field because the share has no topic.
        assertEquals(uid + ":5:0", SettingsRoutes.stats().get(before + 2));
        main.pause().stop().destroy();
    }
}
