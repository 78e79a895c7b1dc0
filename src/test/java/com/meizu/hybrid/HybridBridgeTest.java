/*
 * Checks the bridge's request and reply rules for a page in WebActivity. A call with req_sn gets
 * an invokeWeb javascript: URL carrying res_sn and the value, and a call without one gets nothing.
 * Bad calls load no reply but do not stop later ones. A page listening for the back event gets
 * notifyWeb instead of the screen closing. setUp opens the screen fresh for each test.
 */
package com.meizu.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.meizu.health.main.ui.web.WebActivity;
import com.meizu.hybrid.controller.Hybrid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIns;

/** A page in WebActivity calls native through bridge URLs and gets invokeWeb / notifyWeb back. */
@RunWith(RobolectricTestRunner.class)
public class HybridBridgeTest {

    WebActivity activity;
    WebView page;

    @Before
    public void setUp() {
        StandIns.startAll();
        activity = BridgePage.openWebActivity("https://h5.example/health");
        page = BridgePage.webViewOf(activity);
    }

    String call(String key, String method, String value, String reqSn) {
        return BridgePage.call(page, key, method, value, reqSn);
    }

    String loaded() {
        return BridgePage.loaded(page);
    }

    @Test
    public void callWithReqSnGetsInvokeWebReply() throws Exception {
        // The expected value is read from the package manager, so the test holds for whatever
        // version code the build sets.
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        String reply = call(Hybrid.APP_INFO_HANDLER_KEY, "getVersionCode", null, "7");
        assertEquals("javascript:FlymeJS.invokeWeb('" + Hybrid.APP_INFO_HANDLER_KEY
                + "/getVersionCode','{\"res_sn\":\"7\",\"value\":" + versionCode + "}')", reply);
        // without req_sn the page asked for no reply
        assertNull(call(Hybrid.APP_INFO_HANDLER_KEY, "getVersionCode", null, null));
    }

    @Test
    public void badCallsAreReportedAndThePageGoesOn() {
        // Malformed JSON, an unknown method and an unknown handler key each load nothing.
        assertNull(call(Hybrid.DEBUG_HANDLER_KEY, "toggleDebug", "{debug:", "1"));
        assertNull(call(Hybrid.APP_INFO_HANDLER_KEY, "noSuchMethod", "{}", "2"));
        assertNull(call("no.such.Handler", "getVersionCode", "{}", "3"));
        // a method the page may not call (no @HandlerMethod)
        assertNull(call(Hybrid.APP_INFO_HANDLER_KEY, "getHandlerKey", null, "4"));
        // res_sn 5 matches this request's req_sn, which shows the bridge still answers after the
        // failed calls and does not mix up their serials.
        assertTrue(call(Hybrid.APP_INFO_HANDLER_KEY, "getVersionCode", null, "5").contains("\"res_sn\":\"5\""));
    }

    @Test
    public void listenThenNativeEventGivesNotifyWeb() {
        // listen with a req_sn still loads no immediate reply.
        assertNull(call(Hybrid.M_BACK_EVENT_KEY, "listen", null, "1"));
        // the back key of the screen reaches the listening page and does not close it
        activity.onBackPressed();
        // notifyWeb carries the event key and an empty JSON object, with no res_sn.
        assertEquals("javascript:FlymeJS.notifyWeb('" + Hybrid.M_BACK_EVENT_KEY + "','{}')", loaded());
        assertFalse(activity.isFinishing());
        // After removeListen the back key goes to the screen again and finishes it.
        call(Hybrid.M_BACK_EVENT_KEY, "removeListen", null, null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
