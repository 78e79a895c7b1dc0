/*
 * Drives HPushMsgReceiver.handlePushMsg with JSON push payloads and checks three things: which
 * codes post a notification in Robolectric's shadow NotificationManager, which codes are stored in
 * PushMessageDao for the message page, and how the unread count moves. Each test sets a
 * UserSettingMgr push switch before sending, so each result depends on the switch state set just
 * before it. The notification is looked up under the message's code. Counts are read before
 * sending and compared afterwards, so messages stored earlier don't change the outcome. The last
 * test sends the push MESSAGE broadcast and runs the main looper so the receiver path is exercised
 * end to end.
 */
package com.meizu.health.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.main.ui.message.PushMessageDao;
import com.meizu.health.main.ui.more.UserSettingMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Which pushed messages notify and which are kept for the message page (web_push). */
@RunWith(RobolectricTestRunner.class)
public class HPushMsgReceiverTest {
    Application app;
    NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Collects the preview entries for the given codes, starting at offset 0. The list is returned
     * as soon as getPreviewMsg returns, so it holds only entries the callback delivered
     * synchronously.
     */
    static List<JsonElement> preview(int... codes) {
        final List<JsonElement> out = new ArrayList<>();
        PushMessageDao.getPreviewMsg(codes, 0, out::addAll);
        return out;
    }

    @Test
    public void systemMessagesAreKeptOnlyWhileTheSystemSwitchIsOn() {
        UserSettingMgr.get().setPushSwitch(UserSettingMgr.UserSetting.SYSTEM, true);
        // The assertions below are relative to this starting count, not absolute.
        int unread = PushMessageDao.getUnreadMsgCount();
        HPushMsgReceiver.handlePushMsg(app, "{\"code\":4,\"title\":\"Weekly report\",\"data\":{\"url\":\"report/7\"}}");
        assertNotNull(shadowOf(nm).getNotification(4));
        assertEquals(unread + 1, PushMessageDao.getUnreadMsgCount());
        // The test expects the first preview entry for code 4 to be this message, with the nested
        // data.url kept as sent.
        JsonObject kept = preview(4).get(0).getAsJsonObject();
        assertEquals("Weekly report", kept.get("title").getAsString());
        assertEquals("report/7", kept.getAsJsonObject("data").get("url").getAsString());

        // reading the detail marks it read
        final List<JsonElement> detail = new ArrayList<>();
        // Fetching the detail for code 4 at offset 0 brings the unread count back to its starting
        // value, which shows the fetch marks the message read.
        PushMessageDao.getMsgDetail(new int[]{4}, 0, detail::addAll);
        assertEquals("Weekly report", detail.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(unread, PushMessageDao.getUnreadMsgCount());

        // With SYSTEM off, code 5 must post nothing, add no entry (size is compared with kept5
        // rather than 0) and leave the unread count unchanged.
        UserSettingMgr.get().setPushSwitch(UserSettingMgr.UserSetting.SYSTEM, false);
        int kept5 = preview(5).size();
        HPushMsgReceiver.handlePushMsg(app, "{\"code\":5,\"title\":\"Ignored\",\"data\":\"text\"}");
        assertNull(shadowOf(nm).getNotification(5));
        assertEquals(kept5, preview(5).size());
        assertEquals(unread, PushMessageDao.getUnreadMsgCount());
    }

    @Test
    public void noticesFollowTheNoticeSwitchAndAreNotKept() {
        int unread = PushMessageDao.getUnreadMsgCount();
        // With NOTICE off, a code 1 notice shows nothing.
        UserSettingMgr.get().setPushSwitch(UserSettingMgr.UserSetting.NOTICE, false);
        HPushMsgReceiver.handlePushMsg(app, "{\"code\":1,\"title\":\"Walk\",\"data\":\"go\"}");
        assertNull(shadowOf(nm).getNotification(1));

        UserSettingMgr.get().setPushSwitch(UserSettingMgr.UserSetting.NOTICE, true);
        HPushMsgReceiver.handlePushMsg(app, "{\"code\":1,\"title\":\"Walk\",\"data\":\"go\"}");
        assertNotNull(shadowOf(nm).getNotification(1));
        // Notices are shown but not stored: there is no preview entry for code 1 and the unread
        // count is unchanged.
        assertTrue(preview(1).isEmpty());
        assertEquals(unread, PushMessageDao.getUnreadMsgCount());

        // not a push message: nothing shown
        HPushMsgReceiver.handlePushMsg(app, "Bundle[{message=x}]");
        // Exactly one notification remains, the code 1 notice posted above, so the unparsable
        // payload added none.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageBroadcastWithoutAMethodIsReadFromItsMessage() {
        // NOTICE must be on for the code 2 notice carried by the broadcast to be shown.
        UserSettingMgr.get().setPushSwitch(UserSettingMgr.UserSetting.NOTICE, true);
        // one with nothing on it first: ignored
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.MESSAGE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()));
        // The broadcast goes to this package with the package name as its category. The JSON sits
        // in the "message" extra and there is no method extra, so the receiver has to read the
        // payload from the message.
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.MESSAGE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "{\"code\":2,\"title\":\"Rest\",\"data\":\"sit\"}"));
        // Robolectric delivers broadcasts on the main looper, so it must be idled before the
        // notification can exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(2));
    }
}
