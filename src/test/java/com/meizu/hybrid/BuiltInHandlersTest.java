/*
 * Opens WebActivity on a page before each test and sends bridge URLs to its WebView the way a page
 * would. Each test then checks the native effect of a built-in handler through Robolectric
 * shadows: the action bar, started activities and their results, toasts, dialogs, the debug flag
 * and finishing. Replies come back as javascript: URLs, which are read through loaded() after the
 * main looper has run. tearDown puts the static debug switch back to off.
 */
package com.meizu.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.meizu.health.main.ui.web.WebActivity;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.utils.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIns;

/** The built-in handlers every page gets, driven by bridge URLs as a page in WebActivity sends them. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInHandlersTest {

    /**
     * Both are rebuilt for each test. page is the first child of the layout_webView container, and
     * its WebViewClient is the one BridgePage.call drives.
     */
    WebActivity activity;
    WebView page;

    @Before
    public void setUp() {
        // Started before the activity is built, so they are already running while it sets up.
        StandIns.startAll();
        activity = BridgePage.openWebActivity("https://h5.example/health");
        page = BridgePage.webViewOf(activity);
    }

    /**
     * Returns the javascript: URL the app loaded in reply, or null when nothing new was loaded.
     * BridgePage.call also fails the test if the client does not take the bridge URL.
     */
    String call(String key, String method, String value, String reqSn) {
        return BridgePage.call(page, key, method, value, reqSn);
    }

    /**
     * Runs the posted main-looper work first, so a reply posted after a button click or an
     * activity result is seen.
     */
    String loaded() {
        return BridgePage.loaded(page);
    }

    /**
     * toggleDebug sets a static LogUtils switch. Turning it off here keeps it from carrying into
     * later tests, even when networkDeviceAndDebug fails between its two toggles.
     */
    @After
    public void tearDown() {
        LogUtils.setDebug(false);
    }

    @Test
    public void actionBarFollowsThePage() {
        // WebActivity has no action bar: a screen with a Toolbar as its bar hosts the page here
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The Toolbar goes in first and the page second, and setSupportActionBar makes the Toolbar
        // the bar the handler changes.
        LinearLayout root = new LinearLayout(activity);
        Toolbar toolbar = new Toolbar(activity);
        root.addView(toolbar);
        BridgePage page = new BridgePage(activity);
        root.addView(page);
        activity.setContentView(root);
        activity.setSupportActionBar(toolbar);
        // register must install the WebViewClient that page.call drives; without it, the call
        // finds no client to send the URL to.
        new Hybrid().register(activity, null, page, new Hybrid.Builder());
        // The same url goes into each request's JSON, together with the title or the show flag.
        String url = "https://h5.example/page.html";
        page.call("com.meizu.hybrid.handler.UIUrlHandler", "setActionBarTitle",
                "{\"url\":\"" + url + "\",\"title\":\"Steps\"}", null);
        assertEquals("Steps", activity.getSupportActionBar().getTitle().toString());
        // show 0 hides the bar and show 1 brings it back, as the two asserts check.
        page.call("com.meizu.hybrid.handler.UIUrlHandler", "toggleShowActionBar",
                "{\"url\":\"" + url + "\",\"show\":0}", null);
        assertFalse(activity.getSupportActionBar().isShowing());
        page.call("com.meizu.hybrid.handler.UIUrlHandler", "toggleShowActionBar",
                "{\"url\":\"" + url + "\",\"show\":1}", null);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void forwardOpensActivityAndResultReachesThePage() {
        // flags 268435456 is 0x10000000, which is Intent.FLAG_ACTIVITY_NEW_TASK; the assert below
        // finds it on the started intent.
        call(Hybrid.FORWARD_HANDLER_KEY, "startActivity",
                "{\"action\":\"android.intent.action.VIEW\",\"uri\":\"https://h5.example/x\",\"flags\":268435456}", null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://h5.example/x", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With req_sn 9 nothing is loaded at once, because the reply waits for the activity
        // result.
        assertNull(call(Hybrid.FORWARD_HANDLER_KEY, "startActivityForResult",
                "{\"action\":\"android.intent.action.PICK\",\"data\":\"q\",\"flags\":268435456}", "9"));
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        // The request's data value travels as the intent's data extra.
        assertEquals("q", forResult.intent.getStringExtra("data"));
        assertTrue((forResult.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The result's data extra comes back to the page as value, under res_sn 9 taken from the
        // request's req_sn.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra("data", "picked"));
        assertEquals("javascript:FlymeJS.invokeWeb('" + Hybrid.FORWARD_HANDLER_KEY
                + "/startActivityForResult','{\"res_sn\":\"9\",\"value\":\"picked\"}')", loaded());
    }

    @Test
    public void networkDeviceAndDebug() {
        // Either type is accepted, and the reply is the assert message, so a failure shows what
        // came back.
        String type = call(Hybrid.NETWORK_HANDLER_KEY, "getType", null, "1");
        assertTrue(type, type.contains("\"value\":\"mobile\"") || type.contains("\"value\":\"wifi\""));
        // Only checks that some string value is present; its content is not fixed.
        assertTrue(call(Hybrid.NETWORK_HANDLER_KEY, "getWifiState", null, "2").contains("\"value\":\""));
        assertTrue(call(Hybrid.DEVICE_INFO_HANDLER_KEY, "getModel", null, "3")
                .contains("\"value\":\"" + Build.MODEL + "\""));

        // While debug is on, a handler call shows a toast naming its method, as the getVersionName
        // check proves.
        call(Hybrid.DEBUG_HANDLER_KEY, "toggleDebug", "{\"debug\":1}", null);
        assertTrue(LogUtils.isDebug());
        call(Hybrid.APP_INFO_HANDLER_KEY, "getVersionName", null, null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("getVersionName"));
        call(Hybrid.DEBUG_HANDLER_KEY, "toggleDebug", "{\"debug\":0}", null);
        assertFalse(LogUtils.isDebug());
    }

    @Test
    public void dialogButtonGivesItsCodeBack() {
        // The dialog's reply waits for a button press, so the call itself loads nothing.
        assertNull(call(Hybrid.INTERACT_HANDLER_KEY, "showDialog",
                "{\"title\":\"Sync\",\"dialogMsg\":\"Sync now?\",\"okText\":\"OK\",\"cancelText\":\"Later\"}", "4"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button gives code 1 back under res_sn 4.
        assertEquals("javascript:FlymeJS.invokeWeb('" + Hybrid.INTERACT_HANDLER_KEY
                + "/showDialog','{\"res_sn\":\"4\",\"value\":{\"code\":1}}')", loaded());

        // The dialog still appears without a title or okText; its negative button gives code 0
        // under res_sn 5.
        call(Hybrid.INTERACT_HANDLER_KEY, "showDialog", "{\"dialogMsg\":\"Leave?\",\"cancelText\":\"No\"}", "5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(loaded().contains("{\"res_sn\":\"5\",\"value\":{\"code\":0}}"));
    }

    @Test
    public void toastAndLoading() {
        call(Hybrid.INTERACT_HANDLER_KEY, "toast", "{\"toastMsg\":\"Saved\"}", null);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        call(Hybrid.INTERACT_HANDLER_KEY, "startLoading", "{\"loadingMsg\":\"Loading\"}", null);
        // The same ProgressDialog instance is kept, so the check after stopLoading proves that
        // this dialog was dismissed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertTrue(loading.isShowing());
        call(Hybrid.INTERACT_HANDLER_KEY, "stopLoading", null, null);
        assertFalse(loading.isShowing());
    }

    @Test
    public void pageDrivenBackKey() {
        // A back request with value 2 finishes WebActivity directly, without any listen call
        // first.
        call(Hybrid.M_BACK_EVENT_KEY, "back", "{\"value\":2}", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void animatedForwardOpensThePageAndFinishesWithData() {
        // The next page's URL travels in the url_web extra, the same one openWebActivity uses, and
        // slide_in_left is set as the pending enter animation.
        call(Hybrid.ANIM_FORWARD_HANDLER_KEY, "startWebPageWithAnim", "{\"url\":\"https://h5.example/next\"}", null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://h5.example/next", next.getStringExtra("url_web"));
        assertEquals(android.R.anim.slide_in_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        // finishPage sets RESULT_OK with the data value as the data extra, then finishes the
        // screen.
        call(Hybrid.ANIM_FORWARD_HANDLER_KEY, "finishPage", "{\"data\":\"done\"}", "6");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("done", shadowOf(activity).getResultIntent().getStringExtra("data"));
    }
}
