/*
 * Drives the offline H5 package end to end. The app's start unpacks the bundled zip into the
 * cache, and WebActivity's client serves requests from it. DefaultHybridUpdateManager checks
 * HybridRoutes for a published zip, and a later initHybridSource installs it. Each test starts
 * only after the start-up threads go quiet and HybridRoutes is emptied, because that work and the
 * published route are shared across tests. The helpers init, served and version read what the
 * update code leaves behind: the init result, the unpacked page and the saved version.
 */
package com.meizu.health.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meizu.hybrid.BridgePage;
import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.update.DefaultHybridUpdateManager;
import com.meizu.hybrid.update.HybridUpdateService;
import com.meizu.hybrid.update.bean.ConfigFileBean;
import com.meizu.hybrid.update.helper.ReadFileUtil;
import com.meizu.hybrid.update.offline.AbsHybridSourceManager;
import com.meizu.hybrid.update.offline.DefaultHybridSourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.HybridRoutes;
import standin.server.StandIns;

/** The offline H5 package, the H5 update against the update server stand-in, the update started by push. */
@RunWith(RobolectricTestRunner.class)
public class H5OfflineTest {

    /**
     * Path of the IoT page inside the package zip: once unpacked it sits under hybrid/memory, and
     * once an update is downloaded it sits under hybrid/cache.
     */
    static final String PAGE = "static.example/resources/iot/iot.html";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIns.startAll();
        awaitAppStartH5Work();
        // Cleared after the start-up work ends, so the recorded last check and any published
        // package belong to the test alone.
        HybridRoutes.clear();
    }

    /** Nothing stays published for the update check of the next app start. */
    @After
    public void tearDown() {
        HybridRoutes.clear();
    }

    /**
     * The app's start (HAppManager.init) unpacks the package and checks for an update on threads of
     * its own; waits until none has run for a while.
     */
    static void awaitAppStartH5Work() throws InterruptedException {
        // quiet counts scans, 50 ms apart, in which no other thread is running H5OfflineUtil or
        // AbsHybridSourceManager code; four quiet scans in a row end the wait, and any busy scan
        // resets the count.
        for (int quiet = 0; quiet < 4; ) {
            Thread busy = null;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    // Matching by name prefix also catches the nested and anonymous classes of
                    // both.
                    if (t != Thread.currentThread() && (e.getClassName().startsWith(H5OfflineUtil.class.getName())
                            || e.getClassName().startsWith(AbsHybridSourceManager.class.getName()))) {
                        busy = t;
                    }
                }
            }
            if (busy != null) {
                // Waits at most 10 s on the last busy thread found, then rescans from zero.
                busy.join(10000);
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void bundledPackageIsUnpackedAtStartAndPagesServedFromIt() throws Exception {
        // the app's start has unpacked the bundled package (setUp waited for it)
        File page = new File(app.getCacheDir(), "hybrid/memory/" + PAGE);
        assertTrue(page.exists());
        assertEquals("1.0.0", version());

        // Opening the web activity for an https URL installs the client whose interception is
        // exercised below.
        WebView webView = BridgePage.webViewOf(BridgePage.openWebActivity("https://pages.example/iot/band"));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // the single-page rule: every IoT page is the packaged iot.html
        WebResourceResponse r = client.shouldInterceptRequest(webView, get("https://pages.example/iot/band?id=3"));
        assertEquals("text/html", r.getMimeType());
        // The served body must equal the unpacked file's content.
        assertEquals(ReadFileUtil.readStreamToString(new FileInputStream(page)), ReadFileUtil.readStreamToString(r.getData()));
        // the package's OVERRIDE route
        r = client.shouldInterceptRequest(webView, get("https://pages.example/favicon.ico"));
        assertEquals("image/x-icon", r.getMimeType());
        // what the package does not hold goes to the network
        assertNull(client.shouldInterceptRequest(webView, get("https://static.example/resources/other.js")));
    }

    @Test
    public void publishedUpdateIsCheckedDownloadedAndUsedAtNextInit() throws Exception {
        // A first init installs the bundled 1.0.0, so the update check reports that version.
        assertTrue(init());
        // The zip built here declares 1.0.1 in its package.json and carries new page content.
        HybridRoutes.publish(1, "1.0.1", zip("1.0.1", "<html>v2</html>"));
        new DefaultHybridUpdateManager(app).handleHybridUpdate();
        assertEquals("1.0.0", HybridRoutes.lastCheck().get("version"));
        assertEquals(app.getPackageName(), HybridRoutes.lastCheck().get("pkg"));
        // The downloaded package takes effect through this init, which is when served() switches
        // to v2.
        assertTrue(init());
        assertEquals("<html>v2</html>", served());
        assertEquals("1.0.1", version());

        // a zip whose MD5 is not the announced one is refused
        HybridRoutes.publish(1, "1.0.2", zip("1.0.2", "<html>v3</html>"), "0123456789abcdef0123456789abcdef");
        new DefaultHybridUpdateManager(app).handleHybridUpdate();
        assertEquals("1.0.1", HybridRoutes.lastCheck().get("version"));
        assertTrue(init());
        assertEquals("<html>v2</html>", served());
        assertEquals("1.0.1", version());
    }

    @Test
    public void versionsCompareByEachPartWhateverItsDigits() {
        // Each dot-separated part is weighed on its own, so 1.10.0 stays below 2.0.0 and 1.0.9
        // below 1.0.10, even where a part has more digits.
        assertTrue(ConfigFileBean.parseVersion2Code("1.10.0") < ConfigFileBean.parseVersion2Code("2.0.0"));
        assertTrue(ConfigFileBean.parseVersion2Code("1.2.10") < ConfigFileBean.parseVersion2Code("1.3.0"));
        assertTrue(ConfigFileBean.parseVersion2Code("1.0.9") < ConfigFileBean.parseVersion2Code("1.0.10"));
    }

    @Test
    public void pageSwitchesTheNextCheckToTheDevelopmentEnvironment() throws Exception {
        WebView page = BridgePage.webViewOf(BridgePage.openWebActivity("https://h5.example/health"));
        // The page's bridge call sets a flag that only the next check uses: that check sends
        // env=1, and the one after it sends no env.
        BridgePage.call(page, Hybrid.USER_DEV_PKG_HANDLER_KEY, "enableUpdateDebug", null, null);
        new DefaultHybridUpdateManager(app).handleHybridUpdate();
        assertEquals("1", HybridRoutes.lastCheck().get("env"));
        new DefaultHybridUpdateManager(app).handleHybridUpdate();
        assertFalse(HybridRoutes.lastCheck().containsKey("env"));
    }

    @Test
    public void pushMessageStartsTheUpdateService() throws Exception {
        assertTrue(init());
        HybridRoutes.publish(1, "1.0.3", zip("1.0.3", "<html>v4</html>"));
        // as the push SDK delivers a through message to the app
        Intent push = new Intent("com.meizu.flyme.push.intent.MESSAGE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("method", "message")
                .putExtra("message", "{\"check\":true,\"moduleId\":1}");
        // The intent carries the action, package, category and extras of a pushed message, whose
        // body asks for a check of module 1.
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // the app's start also started the push registration: pass over other services
        Intent command = shadowOf(app).getNextStartedService();
        // Started services are queued in order, so any intent ahead of the update service's is
        // skipped; reaching the end of the queue leaves null for the assert.
        while (command != null && !"com.meizu.hybrid.update.HybridUpdateService".equals(command.getAction())) {
            command = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.meizu.hybrid.update.HybridUpdateService", command.getAction());

        // Robolectric only records startService calls, so the service is run by hand with the
        // captured intent.
        Robolectric.buildService(HybridUpdateService.class, command).create().startCommand(0, 1);
        File update = new File(app.getCacheDir(), "hybrid/cache/" + PAGE);
        // The download runs off the calling thread, so this polls for the page in hybrid/cache for
        // up to 10 s (100 polls of 100 ms).
        for (int i = 0; i < 100 && !update.exists(); i++) {
            Thread.sleep(100);
        }
        // The check started from the push carries force=1, and the saved version is already 1.0.3
        // before init installs the page.
        assertEquals("1", HybridRoutes.lastCheck().get("force"));
        assertEquals("1.0.3", version());
        assertTrue(init());
        assertEquals("<html>v4</html>", served());
    }

    /**
     * Runs one initHybridSource and blocks on a latch for up to 10 s until its observer reports;
     * the AtomicBoolean carries the result across threads.
     */
    boolean init() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean();
        new DefaultHybridSourceManager(app).initHybridSource(new AbsHybridSourceManager.HybridSourceObserver() {
            @Override
            public void onInitialized(boolean isSuccess) {
                ok.set(isSuccess);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return ok.get();
    }

    String served() throws Exception {
        return ReadFileUtil.readFileToString(new File(app.getCacheDir(), "hybrid/memory/" + PAGE));
    }

    String version() {
        return app.getSharedPreferences("hybrid_hybrid", 0).getString("h5_resource_version", null);
    }

    /**
     * Builds the package in memory: a package.json naming the version and module 1 with an empty
     * route list, plus the IoT page holding the given HTML.
     */
    static byte[] zip(String version, String html) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("package.json"));
            zip.write(("{\"name\":\"health\",\"version\":\"" + version + "\",\"id\":1,\"moduleId\":1,\"routes\":[]}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(PAGE));
            zip.write(html.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    /**
     * A minimal main-frame GET for shouldInterceptRequest in which only the URL varies.
     */
    static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
