package com.meizu.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.event.MBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B1/B2: the page calls native through bridge URLs and gets invokeWeb / notifyWeb back. */
@RunWith(RobolectricTestRunner.class)
public class HybridBridgeTest {

    Activity activity;
    BridgePage page;
    Hybrid hybrid;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new BridgePage(activity);
        activity.setContentView(page);
        hybrid = new Hybrid();
        hybrid.register(activity, null, page, new Hybrid.Builder());
    }

    String call(String key, String method, String value, String reqSn) {
        return page.call(key, method, value, reqSn);
    }

    @Test
    public void callWithReqSnGetsInvokeWebReply() throws Exception {
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        String reply = call(Hybrid.APP_INFO_HANDLER_KEY, "getVersionCode", null, "7");
        assertEquals("javascript:FlymeJS.invokeWeb('" + Hybrid.APP_INFO_HANDLER_KEY
                + "/getVersionCode','{\"res_sn\":\"7\",\"value\":" + versionCode + "}')", reply);
        // without req_sn the page asked for no reply
        assertNull(call(Hybrid.APP_INFO_HANDLER_KEY, "getVersionCode", null, null));
    }

    @Test
    public void badCallsAreReportedAndThePageGoesOn() {
        assertNull(call(Hybrid.DEBUG_HANDLER_KEY, "toggleDebug", "{debug:", "1"));
        assertNull(call(Hybrid.APP_INFO_HANDLER_KEY, "noSuchMethod", "{}", "2"));
        assertNull(call("no.such.Handler", "getVersionCode", "{}", "3"));
        // a method the page may not call (no @HandlerMethod)
        assertNull(call(Hybrid.APP_INFO_HANDLER_KEY, "getHandlerKey", null, "4"));
        assertTrue(call(Hybrid.APP_INFO_HANDLER_KEY, "getVersionCode", null, "5").contains("\"res_sn\":\"5\""));
    }

    @Test
    public void listenThenNativeEventGivesNotifyWeb() {
        MBack back = (MBack) hybrid.getHandler(Hybrid.M_BACK_EVENT_KEY);
        assertFalse(back.onBackPressed());
        assertNull(call(Hybrid.M_BACK_EVENT_KEY, "listen", null, "1"));
        page.loaded.clear();
        assertTrue(back.onBackPressed());
        assertEquals("javascript:FlymeJS.notifyWeb('" + Hybrid.M_BACK_EVENT_KEY + "','{}')", page.last());
        call(Hybrid.M_BACK_EVENT_KEY, "removeListen", null, null);
        assertFalse(back.onBackPressed());
    }
}
