package com.meizu.health.launch;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meizu.health.R;
import com.meizu.health.application.CrashExceptionHandler;
import com.meizu.health.application.HAppCtx;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.main.ui.web.WebActivity;
import com.meizu.health.service.HCommonService;
import com.meizu.health.widget.alert.HNotifaction;
import com.meizu.health.main.ui.main.HealthFragment;
import com.meizu.health.main.ui.main.MainActivity;
import com.meizu.health.service.ProxyService;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.utils.HPerfSet;
import com.meizu.health.ucenter.WebUCenterActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.CoreRoutes;
import standin.server.StandIns;

/**
 * The app's start (and the start command): from the launcher intent through the launch ad and the web login to
 * the main screen with its two web tabs; a new user goes through the initialize page first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() {
        StandIns.startAll();
        // the device's storage, where the launch ad is kept
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    /** The screens a test opened, closed after it (they leave the app's event bus). */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(c);
        return c.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : OPENED) {
            c.pause().stop().destroy();
        }
        OPENED.clear();
    }

    /** The page's part: the bridge URL a page sends for key/method. */
    static void playPage(WebView web, String key, String method) {
        playPage(web, key, method, null);
    }

    static void playPage(WebView web, String key, String method, String value) {
        Uri.Builder b = new Uri.Builder().scheme("flyme").authority(key).appendPath(method);
        if (value != null) {
            b.appendQueryParameter("value", value);
        }
        String url = b.build().toString();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webViewIn(ViewGroup frame) {
        return (WebView) frame.getChildAt(0);
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the activity the launcher intent names, as the launcher would. */
    Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return open(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
    }

    /** Plays the login page: it redirects with an access token for account. */
    static void signIn(Activity from, String account) throws InterruptedException {
        Intent login = shadowOf(from).getNextStartedActivity();
        assertEquals(WebUCenterActivity.class.getName(), login.getComponent().getClassName());
        WebUCenterActivity web = open(WebUCenterActivity.class, login);
        WebView loginView = findWebView(web.getWindow().getDecorView());
        shadowOf(loginView).getWebViewClient().shouldOverrideUrlLoading(loginView,
                "http://community.example/user/authorize/done?access_token=" + account);
        waitFor(() -> UCenterMgr.get().hasLogined());
    }

    /** Opens the main screen the start asked for, with ProxyService bound as the system would. */
    MainActivity openMain(Intent intent) throws InterruptedException {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ProxyService proxy = Robolectric.buildService(ProxyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                proxy.onBind(new Intent(app, ProxyService.class)));
        MainActivity main = open(MainActivity.class, intent);
        waitFor(() -> loadedUrls(main).size() == 1);
        return main;
    }

    /** The URL each tab's web view loaded, in tab order. */
    static List<String> loadedUrls(MainActivity main) {
        List<String> urls = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.layout_webView) != null) {
                String url = shadowOf(webViewIn((ViewGroup) f.getView().findViewById(R.id.layout_webView))).getLastLoadedUrl();
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    static String report(Activity activity, TabLayout tabs, List<String> urls) {
        StringBuilder sb = new StringBuilder("activity: ").append(activity.getClass().getName());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            sb.append("\ntab ").append(i).append(": ").append(tabs.getTabAt(i).getText());
        }
        for (String url : urls) {
            sb.append("\nloaded: ").append(url);
        }
        return sb.toString();
    }

    @Test
    public void newUserStartsThroughTheInitializePageToTheMainScreen() throws Exception {
        Activity start = launch();
        assertTrue(start instanceof LaunchActivity);
        // the launch ad counts down, the plug-in framework is set up, then the web login opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        signIn(start, "new-user");

        // no launch config for a new user: the initialize page
        WebView web = webViewIn((ViewGroup) start.findViewById(R.id.layout_webView));
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://h5.example/iot/initialize-page", shadowOf(web).getLastLoadedUrl());
        System.out.println("start: " + start.getClass().getName() + " shows " + shadowOf(web).getLastLoadedUrl());

        // after sign-in: the user's record tables and the known devices with their pages
        HealthDataDbHelper db = HealthDataDbHelper.getInstance(app);
        Cursor tables = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?)",
                new String[]{"records_" + UCenterMgr.get().getUserId(), "last_record_" + UCenterMgr.get().getUserId()});
        assertEquals(2, tables.getCount());
        tables.close();
        assertEquals(1, db.queryBleHardware("com.meizu.health.app.mband").get("deviceId").getAsInt());
        assertEquals("http://h5.example/iot/device/ryfit", db.queryBleHardware(3).get("h5Url").getAsString());
        assertEquals("com.meizu.health.app.fenvatia", db.queryBleHardware(2).get("pkgName").getAsString());

        // the page finishes the user's set-up
        playPage(web, "web", "finishConfigUser");
        MainActivity main = openMain(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());
        // the event reached the start screen once: one main screen
        assertNull(shadowOf(start).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar_base)).getMenu();
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        assertFalse(menu.findItem(R.id.action_debug).isVisible());

        TabLayout tabs = main.findViewById(R.id.layout_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals(MainActivity.KEY_HEALTH, tabs.getTabAt(0).getText());
        assertEquals(MainActivity.KEY_SOCIAL, tabs.getTabAt(1).getText());
        assertEquals(List.of("http://h5.example/iot/health"), loadedUrls(main));
        // the Square tab's page loads when the tab is chosen
        tabs.getTabAt(1).select();
        waitFor(() -> loadedUrls(main).size() == 2);
        List<String> urls = loadedUrls(main);
        assertTrue(urls.toString(), urls.contains("https://web.vendor.example/iot/square"));
        System.out.println(report(main, tabs, urls));

        // a page that drags its own content turns the tabs' swiping off (event 1010), and on again
        ViewPager pager = main.findViewById(R.id.pager_container);
        WebView health = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HealthFragment) {
                health = webViewIn((ViewGroup) f.getView().findViewById(R.id.layout_webView));
            }
        }
        playPage(health, "web", "dispatchMove", "{\"active\":false}");
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        playPage(health, "web", "dispatchMove", "{\"active\":true}");
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    /** A returning user: signed in, launch config stored at the server by the initialize page. */
    void returningUser(String account) throws Exception {
        Activity caller = open(Activity.class, new Intent());
        UCenterMgr.get().requestLogin(caller, null);
        signIn(caller, account);
        HttpURLConnection c = (HttpURLConnection) new URL("http://detail-api.example/user/update?iottoken="
                + UCenterMgr.get().getToken() + "&sex=1&birthday=19900101&height=170&weight=65").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void notificationTapOpensTheMessagePage() throws Exception {
        returningUser("bob");
        // the tap intent of a push notification resolves to the start screen
        Intent tap = shadowOf(HNotifaction.buildPendIntent(app, "{\"title\":\"hi\"}", 3)).getSavedIntent();
        ResolveInfo info = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(LaunchActivity.class.getName(), info.activityInfo.name);
        LaunchActivity start = open(LaunchActivity.class, tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://h5.example/iot/my-message", next.getStringExtra("url_web"));
        // leaving the message page goes on to the main screen (event 1011), once
        open(WebActivity.class, next).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());
    }

    @Test
    public void crashInTheAppWritesTheCrashLog() throws Exception {
        // app start installed the crash handler
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);
        // one process here runs many app starts: the handler found itself as the earlier handler; a real
        // process starts the app once, so the crash is passed on to none
        Field earlier = CrashExceptionHandler.class.getDeclaredField("mDefaultHandler");
        earlier.setAccessible(true);
        earlier.set(Thread.getDefaultUncaughtExceptionHandler(), null);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("record table missing");
        });
        worker.start();
        worker.join();
        // the handler names its file once, when the process first creates it
        Field name = CrashExceptionHandler.class.getDeclaredField("crashFileName");
        name.setAccessible(true);
        File log = new File((String) name.get(Thread.getDefaultUncaughtExceptionHandler()));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("IllegalStateException: record table missing"));
        assertTrue(text, text.contains("verCode: 91"));
    }

    /** The ad is kept as a JPEG file, so its colour comes back within a few steps. */
    static void assertNear(int rgb, int pixel) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int want = (rgb >> shift) & 0xff;
            int got = (pixel >> shift) & 0xff;
            assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(rgb), Math.abs(want - got) <= 8);
        }
    }

    @Test
    public void launchAdShowsTheBundledPictureThenTheOneTheServerPutsUp() throws Exception {
        CoreRoutes.publishAd("spring.png", 0x3366CC, "http://h5.example/iot/ad");
        Activity start = launch();
        ImageView ad = start.findViewById(R.id.img_ads);
        Bitmap bundled = ((BitmapDrawable) ad.getDrawable()).getBitmap();
        assertNear(0x2e7d32, bundled.getPixel(bundled.getWidth() / 2, bundled.getHeight() / 2));
        // the ad asks the common service to refresh it from the server
        Intent refresh = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (HCommonService.ACTION_ADS_UPDATE.equals(i.getAction())) {
                refresh = i;
            }
        }
        assertNotNull(refresh);
        HCommonService service = Robolectric.buildService(HCommonService.class, refresh).create().get();
        service.onHandleIntent(refresh);
        File saved = new File(HAppCtx.getAdsImgPath(), "img_ads_health");
        long before = saved.lastModified();
        waitFor(() -> saved.lastModified() != before);
        Bitmap fetched = LaunchAdsMgr.getLauchAdsResource(app);
        assertNear(0x3366CC, fetched.getPixel(fetched.getWidth() / 2, fetched.getHeight() / 2));
    }

    @Test
    public void leavingTheStartWhileItAsksForTheUsersSetUpIsNoCrash() throws Exception {
        Activity start = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        signIn(start, "leaving-user");
        closeScreens();
        waitFor(() -> HPerfSet.contain("key_user_baseconfig" + UCenterMgr.get().getUserId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void startsWithoutExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity start = launch();
        ImageView ad = start.findViewById(R.id.img_ads);
        Bitmap bundled = ((BitmapDrawable) ad.getDrawable()).getBitmap();
        assertNear(0x2e7d32, bundled.getPixel(bundled.getWidth() / 2, bundled.getHeight() / 2));
        assertTrue(HAppCtx.getAdsImgPath().startsWith(app.getFilesDir().getPath()));
    }
}
