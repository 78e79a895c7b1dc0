package com.meizu.health.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meizu.health.R;
import com.meizu.health.main.ui.main.MainActivity;
import com.meizu.health.service.ProxyService;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.health.ucenter.WebUCenterActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandIns;

/**
 * The app's start (A1, and the start command): from the launcher intent through the launch ad and the web login to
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

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page's part: the bridge URL a page sends for key/method. */
    static void playPage(WebView web, String key, String method) {
        String url = new Uri.Builder().scheme("flyme").authority(key).appendPath(method).build().toString();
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
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Plays the login page: it redirects with an access token for account. */
    static void signIn(Activity from, String account) throws InterruptedException {
        Intent login = shadowOf(from).getNextStartedActivity();
        assertEquals(WebUCenterActivity.class.getName(), login.getComponent().getClassName());
        WebUCenterActivity web = Robolectric.buildActivity(WebUCenterActivity.class, login).setup().get();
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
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

        // the page finishes the user's set-up
        playPage(web, "web", "finishConfigUser");
        MainActivity main = openMain(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());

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
    }
}
