package com.meizu.health.main.ui.web;

import static com.meizu.health.main.ui.web.WebPage.await;
import static com.meizu.health.main.ui.web.WebPage.call;
import static com.meizu.health.main.ui.web.WebPage.last;
import static com.meizu.health.main.ui.web.WebPage.listen;
import static com.meizu.health.main.ui.web.WebPage.ops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meizu.health.R;
import com.meizu.health.application.HAppCtx;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.main.ui.blog.BlogMainActivity;
import com.meizu.health.main.ui.imagescan.ImageGalleryActivity;
import com.meizu.health.main.ui.imagescan.ImageGalleryTest;
import com.meizu.health.main.ui.message.PushMessage;
import com.meizu.health.main.ui.message.PushMessageDao;
import com.meizu.health.main.ui.more.MoreActivity;
import com.meizu.health.ucenter.WebUCenterActivity;
import com.meizu.health.utils.HPerfSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.Backend;
import standin.server.SettingsRoutes;
import standin.server.StandIns;

/** WebActivity opened as web.createWeb opens it, the page played through bridge URLs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.class)
public class WebActivityTest {
    /**
     * The page every test opens first; the first test checks that it was actually loaded.
     */
    private static final String PAGE = "http://h5-iot.example/iot/health";
    private Application app;
    private String token;
    private int uid;
    private WebActivity page;

    @Before
    public void setUp() throws Exception {
        com.meizu.health.main.ui.city.CityAndWeatherTest.freshProcess();
        StandIns.startAll();
        WebPage.LOADED.clear();
        app = RuntimeEnvironment.getApplication();
        HPerfSet.get().init(app);
        token = Backend.get().signIn("web" + System.nanoTime());
        // The uid is read from the token between index 2 and the first '-', and later compared
        // with the uid in token answers and server echoes.
        uid = Integer.parseInt(token.substring(2, token.indexOf('-')));
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", uid);
        // Opens the page only after the token is stored, so calls the page makes when it loads
        // already see the session.
        page = WebPage.open("Health", PAGE);
    }

    @Test
    public void webGivesTokenBarHeightColourAndGoesBack() throws Exception {
        // LOADED records each URL the shadow loaded, so this shows the activity loaded its URL
        // rather than only being created.
        assertTrue(WebPage.LOADED.contains(PAGE));
        listen(page, "web_event");
        call(page, "web", "requestToken", null);
        JsonObject got = last("web_event", "onGetToken");
        assertEquals(token, got.get("token").getAsString());
        assertEquals(uid, got.get("uid").getAsInt());

        call(page, "web", "requestStatuBarHeight", null);
        // The expected height is the platform's own status_bar_height dimension, read from the
        // "android" package.
        int height = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(height, last("web_event", "onResponseStatuBarHeight").get("height").getAsInt());

        call(page, "web", "changeActionBar", "{\"action\":true,\"color\":\"#FF336699\"}");
        // The page's "#FF336699" is parsed as ARGB, so the status bar colour equals the int
        // 0xFF336699.
        assertEquals(0xFF336699, page.getWindow().getStatusBarColor());

        // goBack on a page opened directly, with an empty title, finishes the activity.
        call(page, "web", "goBack", "{\"title\":\"\"}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void webMainOpensPagesAndScreens() throws Exception {
        call(page, "web", "createWeb", "{\"title\":\"Square\",\"url\":\"http://h5-iot.example/iot/square\"}");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // Opens the started intent as a new activity and checks that it took its URL from the
        // extras and loaded it.
        WebActivity square = WebPage.open(next);
        assertEquals("http://h5-iot.example/iot/square", square.url);
        assertTrue(WebPage.LOADED.contains("http://h5-iot.example/iot/square"));

        call(page, "web", "startAppMore", null);
        assertEquals(MoreActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // dispatchMove switches the application-wide dispatch flag, so each call is checked
        // against HAppCtx straight away.
        call(page, "web", "dispatchMove", "{\"active\":false}");
        assertFalse(HAppCtx.getDispatchStatus());
        call(page, "web", "dispatchMove", "{\"active\":true}");
        assertTrue(HAppCtx.getDispatchStatus());

        // a post from the page's topic: the blog screen posts it and the page hears it is done
        listen(page, "web_event");
        call(page, "web", "postBlog", "{\"topicId\":12,\"title\":\"Run club\"}");
        Intent blog = shadowOf(page).getNextStartedActivity();
        BlogMainActivity post = Robolectric.buildActivity(BlogMainActivity.class, blog).setup().get();
        ((EditText) post.findViewById(R.id.edit_blog)).setText("5 km by the river");
        post.findViewById(R.id.btn_base_confirm).performClick();
        JsonObject done = last("web_event", "onPostBlogDone");
        assertEquals(12, done.get("topicId").getAsInt());
        // photoSize is 0 because the post was made with text only and no pictures were attached.
        assertEquals(0, done.get("photoSize").getAsInt());
    }

    @Test
    public void toolToastCopyPasteNetStatusAndExit() throws Exception {
        listen(page, "web_tool_event");
        call(page, "web_tool", "showToast", "{\"message\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // The copy goes to the clipboard and the paste reads it back, so the round trip gives the
        // same text.
        call(page, "web_tool", "requestCopy", "{\"message\":\"12345 steps\"}");
        call(page, "web_tool", "requestPaste", "{}");
        assertEquals("12345 steps", last("web_tool_event", "onResponsePaste").get("message").getAsString());

        // a persistent listener: answered now, and again when the network changes
        call(page, "web_tool", "requestNetStatus", "{\"persistent\":true}");
        assertTrue(last("web_tool_event", "onResponseNetStatus").get("hasnet").getAsBoolean());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the sticky one on registering
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the net status answers received so far, so await can wait for the first answer
        // after the network drops.
        int before = ops("web_tool_event", "onResponseNetStatus").size();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JsonObject change = await("web_tool_event", "onResponseNetStatus", before).getAsJsonObject();
        assertFalse(change.get("hasnet").getAsBoolean());
        // With no active network, hasnet is false and the network type reported is -1.
        assertEquals(-1, change.get("nettype").getAsInt());

        call(page, "web_tool", "requestNetEnv", null);
        assertTrue(last("web_tool_event", "onResponseNetEnv").get("envtype").getAsBoolean());
        call(page, "web_tool", "requestNetSetting", null);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        // requestReLogin clears the stored token to an empty string and starts the login screen.
        call(page, "web_tool", "requestReLogin", "{\"errcode\":111026,\"error\":\"token invalid\"}");
        assertEquals("", HPerfSet.getString("key_ucenter_token"));
        assertEquals(WebUCenterActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // A second page is opened so that requestFinishWebView closes that page, while page stays
        // open for the exit dialog below.
        WebActivity other = WebPage.open("Other", "http://h5-iot.example/iot/other");
        call(other, "web_tool", "requestFinishWebView", null);
        assertTrue(other.isFinishing());

        call(page, "web_tool", "showExitDialog", "{\"message\":\"Leave?\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the dialog's confirm button finishes the page, and it does so after the main looper
        // runs.
        dialog.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void requestServerAnswersEachRequestAndNoNetworkGivesMinus200() throws Exception {
        listen(page, "web_tool_event");
        // Each requestServer call carries a uuid, and its reply carries the same uuid. await's
        // index counts onServerResponse events, so 0, 1 and 2 are the three replies in order.
        call(page, "web_tool", "requestServer", "{\"params\":{\"domain\":\"h5-iot.example\",\"uri\":\"api/steps\","
                + "\"method\":\"get\",\"uuid\":\"r1\",\"arguments\":{\"day\":\"2026-12-17\"}}}");
        JsonObject first = await("web_tool_event", "onServerResponse", 0).getAsJsonObject().getAsJsonObject("response");
        assertEquals("r1", first.get("uuid").getAsString());
        assertEquals(200, first.get("code").getAsInt());
        JsonObject data = first.getAsJsonObject("data");
        assertEquals(uid, data.get("uid").getAsInt());
        assertEquals("GET", data.get("method").getAsString());
        assertEquals("api/steps", data.get("uri").getAsString());
        assertEquals("2026-12-17", data.getAsJsonObject("arguments").get("day").getAsString());

        call(page, "web_tool", "requestServer", "{\"params\":{\"domain\":\"h5-iot.example\",\"uri\":\"api/goal\","
                + "\"method\":\"post\",\"uuid\":\"r2\",\"arguments\":{\"goal\":\"8000\",\"unit\":\"step\"}}}");
        JsonObject second = await("web_tool_event", "onServerResponse", 1).getAsJsonObject().getAsJsonObject("response");
        assertEquals("r2", second.get("uuid").getAsString());
        data = second.getAsJsonObject("data");
        assertEquals("POST", data.get("method").getAsString());
        assertEquals("8000", data.getAsJsonObject("arguments").get("goal").getAsString());
        assertEquals("step", data.getAsJsonObject("arguments").get("unit").getAsString());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the reply comes back with code -200 instead of a request being
        // sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        call(page, "web_tool", "requestServer", "{\"params\":{\"domain\":\"h5-iot.example\",\"uri\":\"api/steps\","
                + "\"method\":\"get\",\"uuid\":\"r3\",\"arguments\":{}}}");
        JsonObject offline = await("web_tool_event", "onServerResponse", 2).getAsJsonObject().getAsJsonObject("response");
        assertEquals(-200, offline.get("code").getAsInt());
    }

    @Test
    public void bleDataAndSetAnswerFromTheUsersStore() throws Exception {
        HealthDataDbHelper db = HealthDataDbHelper.getInstance(app);
        db.createUserTable(uid);
        // Two WEIGHT records at times 1000 and 2000 and one H_RATE record at 2500, all for device
        // 3 in this user's table.
        db.insertRecord(uid, 3, "C8:0F:10:00:00:01", 1000L, "WEIGHT", "{\"weight\":61.5}");
        // a field with no value, and one that is not a number, come back as stored
        db.insertRecord(uid, 3, "C8:0F:10:00:00:01", 2000L, "WEIGHT", "{\"weight\":61.0,\"fat\":null,\"parts\":{\"arm\":3.1}}");
        db.insertRecord(uid, 3, "C8:0F:10:00:00:01", 2500L, "H_RATE", "{\"rate\":70}");
        db.saveUserSetting(uid, "unit", "kg");

        listen(page, "ble_data_event");
        // A WEIGHT query returns only the two WEIGHT rows, newest first: entry 0 has timeStamp
        // 2000, and its null field and nested object come back as stored.
        call(page, "ble_data", "query", "{\"clientId\":0,\"deviceId\":3,\"bizCode\":\"WEIGHT\"}");
        JsonArray records = WebPage.events("ble_data_event").get(0).getAsJsonObject("value").getAsJsonArray("queryResult");
        assertEquals(2, records.size());
        assertEquals(61.0, records.get(0).getAsJsonObject().get("weight").getAsDouble(), 0.001);
        assertEquals(2000L, records.get(0).getAsJsonObject().get("timeStamp").getAsLong());
        assertTrue(records.get(0).getAsJsonObject().get("fat").isJsonNull());
        assertEquals(3.1, records.get(0).getAsJsonObject().getAsJsonObject("parts").get("arm").getAsDouble(), 0.001);

        // queryLast gives the single newest H_RATE record, the one at 2500, as the second event on
        // the channel.
        call(page, "ble_data", "queryLast", "{\"deviceId\":3,\"bizCode\":\"H_RATE\"}");
        JsonObject lastOne = WebPage.events("ble_data_event").get(1).getAsJsonObject("value");
        assertEquals("H_RATE", lastOne.get("bizCode").getAsString());
        assertEquals(2500L, lastOne.getAsJsonObject("queryLastResult").get("timeStamp").getAsLong());

        listen(page, "ble_set_event");
        // Reads the saved setting back by its key, and the answer names both the key and its
        // value.
        call(page, "ble_set", "query", "{\"deviceId\":3,\"key\":\"unit\"}");
        JsonObject set = WebPage.events("ble_set_event").get(0).getAsJsonObject("value");
        assertEquals("unit", set.get("set_key").getAsString());
        assertEquals("kg", set.get("value").getAsString());
    }

    @Test
    public void webPushListsPagesAndReadsStoredMessages() throws Exception {
        PushMessageDao.init(app);
        // Counts the unread messages first, so messages left by earlier tests do not change the
        // expected totals.
        int unread = PushMessageDao.getUnreadMsgCount();
        for (String json : new String[]{"{\"code\":801,\"title\":\"Goal reached\",\"data\":{\"steps\":10000}}",
                "{\"code\":802,\"title\":\"New badge\",\"data\":{\"badge\":\"walker\"}}"}) {
            PushMessage msg = PushMessage.parseJson(json);
            msg.setUid(uid);
            PushMessageDao.savePushMsg(msg);
        }
        listen(page, "web_push_event");
        call(page, "web_push", "requestUnread", null);
        assertEquals(unread + 2, await("web_push_event", "onResponseUnread", 0).getAsJsonArray().size());
        call(page, "web_push", "requestUnreadCount", null);
        assertEquals(unread + 2, last("web_push_event", "onUnreadCount").get("count").getAsInt());

        // Asking for codes 801 and 802 from start 0 gives both saved messages, and tail 2 is the
        // position after the last one returned.
        call(page, "web_push", "requestMsg", "{\"codearray\":[{\"code\":801},{\"code\":802}],\"start\":0}");
        JsonObject msgs = last("web_push_event", "onResponseMsg");
        assertEquals(2, msgs.getAsJsonArray("message").size());
        assertEquals(2, msgs.get("tail").getAsInt());

        // Opening the detail of the 802 message marks it read, so the next unread count is one
        // lower.
        call(page, "web_push", "requestDetail", "{\"codearray\":[{\"code\":802}],\"index\":0}");
        JsonObject detail = last("web_push_event", "onReadDetail").getAsJsonObject("message");
        assertEquals("New badge", detail.get("title").getAsString());
        call(page, "web_push", "requestUnreadCount", null);
        assertEquals(unread + 1, await("web_push_event", "onUnreadCount", 1).getAsJsonObject().get("count").getAsInt());
    }

    @Test
    public void emojiCommentReachesThePageAndEmptyIsNotSent() throws Exception {
        listen(page, "web_event");
        // Opening the comment keyboard with author "amy" shows the input field with "@amy" as its
        // hint.
        call(page, "web", "openEmojiKeyBoard", "{\"action\":true,\"keyboard\":false,\"author\":\"amy\",\"id\":7}");
        EditText input = page.findViewById(R.id.emoji_input);
        assertTrue(input.isShown());
        assertEquals("@amy", input.getHint().toString());

        input.setText("@amy nice run!");
        page.findViewById(R.id.emoji_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject posted = last("web_event", "onPostEmoji");
        assertEquals(7, posted.get("id").getAsInt());
        // The page receives the comment without its leading "@amy " mention, with the id given
        // when the keyboard was opened, and the input is then cleared.
        assertEquals("nice run!", posted.get("text").getAsString());
        assertEquals("", input.getText().toString());

        // Input that is only whitespace is refused with a toast, and ops confirms that onPostEmoji
        // was still sent only once.
        input.setText("  \n");
        page.findViewById(R.id.emoji_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ops("web_event", "onPostEmoji").size());
    }

    @Test
    public void galleryFromThePage() throws Exception {
        // The start index arrives as the string "0", and the gallery opens at the first of the
        // three URLs.
        call(page, "web", "openGallery", "{\"urlarray\":[{\"url\":\"http://h5-iot.example/img/FF0000.png\"},"
                + "{\"url\":\"http://h5-iot.example/img/00FF00.png\"},{\"url\":\"http://h5-iot.example/img/0000FF.png\"}],"
                + "\"start\":\"0\"}");
        Intent gallery = shadowOf(page).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // Runs the same counter, swipe, save and tap checks as ImageGalleryTest on the intent the
        // page started.
        ImageGalleryTest.browseAndSave(gallery);
    }

    @Test
    public void shareWithAndWithoutPictureAndPlayVideo() throws Exception {
        // Marks storage as mounted for the picture share, which writes the downloaded image to a
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty img gives a chooser wrapping a plain-text share whose text includes the title
        // and ends with the post URL.
        call(page, "web", "shareMessage", "{\"url\":\"http://h5-iot.example/iot/post/9\",\"title\":\"Morning run\","
                + "\"author\":\"amy\",\"img\":\"\"}");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Morning run"));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://h5-iot.example/iot/post/9"));

        call(page, "web", "shareMessage", "{\"url\":\"http://h5-iot.example/iot/post/9\",\"title\":\"Morning run\","
                + "\"author\":\"amy\",\"img\":\"http://h5-iot.example/img/336699.png\"}");
        Intent withPicture = null;
        // The picture is downloaded first, so the test polls up to 400 rounds of 25 ms, about 10
        // s, running the looper each round until the chooser is started.
        for (int i = 0; i < 400 && withPicture == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            withPicture = shadowOf(page).getNextStartedActivity();
        }
        assertNotNull(withPicture);
        Intent image = withPicture.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The picture is shared as a content URI from the app's file provider, with read
        // permission granted to whichever app receives it.
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.meizu.health.fileprovider", stream.getAuthority());
        // The URI path minus its "/shared" prefix is the file's path, and that file must decode as
        // an image.
        java.io.File shared = new java.io.File(stream.getPath().substring("/shared".length()));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(shared.getPath()));
        assertTrue(image.getStringExtra(Intent.EXTRA_TEXT).contains("Morning run"));

        call(page, "web", "playVideo", "{\"videourl\":\"http://h5-iot.example/video/run.mp4\"}");
        // The video viewer is started through the application, not the page, so its intent is read
        // from the application's shadow.
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://h5-iot.example/video/run.mp4", video.getDataString());
    }

    // rules and error paths the jobs rest on

    @Test
    public void requestTokenWithoutSessionGivesEmptyTokenWhenTheLoginPageIsLeft() throws Exception {
        // With an empty token, requestToken starts the login screen instead of answering straight
        // away.
        HPerfSet.putString("key_ucenter_token", "");
        listen(page, "web_event");
        call(page, "web", "requestToken", null);
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(WebUCenterActivity.class.getName(), login.getComponent().getClassName());
        // Leaving the login screen with back gives the page an empty token and uid 0.
        Robolectric.buildActivity(WebUCenterActivity.class, login).setup().get().onBackPressed();
        JsonObject got = last("web_event", "onGetToken");
        assertEquals("", got.get("token").getAsString());
        assertEquals(0, got.get("uid").getAsInt());
    }

    @Test
    public void requestServerHandsOnTheServersRefusalAndAnUnreadableAnswer() throws Exception {
        listen(page, "web_tool_event");
        // Signing the token out on the backend makes the next request fail, and the refusal code
        // is handed on to the page under the request's uuid.
        Backend.get().signOut(token);
        call(page, "web_tool", "requestServer", "{\"params\":{\"domain\":\"h5-iot.example\",\"uri\":\"api/steps\","
                + "\"method\":\"get\",\"uuid\":\"x1\",\"arguments\":{}}}");
        JsonObject refused = await("web_tool_event", "onServerResponse", 0).getAsJsonObject().getAsJsonObject("response");
        assertEquals("x1", refused.get("uuid").getAsString());
        assertEquals(SettingsRoutes.CODE_RELOGIN, refused.get("code").getAsInt());

        // The uri img/nothing gets an answer the handler cannot read, which the page sees as code
        // -203 under its uuid.
        call(page, "web_tool", "requestServer", "{\"params\":{\"domain\":\"h5-iot.example\",\"uri\":\"img/nothing\","
                + "\"method\":\"get\",\"uuid\":\"x2\",\"arguments\":{}}}");
        JsonObject unreadable = await("web_tool_event", "onServerResponse", 1).getAsJsonObject().getAsJsonObject("response");
        assertEquals("x2", unreadable.get("uuid").getAsString());
        assertEquals(-203, unreadable.get("code").getAsInt());
    }

    @Test
    public void commentOverHundredCharactersIsCutBack() throws Exception {
        call(page, "web", "openEmojiKeyBoard", "{\"action\":true,\"keyboard\":false,\"author\":\"\",\"id\":3}");
        EditText input = page.findViewById(R.id.emoji_input);
        // Builds a string of 100 'a' characters; appending one more goes over the limit.
        String hundred = new String(new char[100]).replace('\0', 'a');
        input.setText(hundred);
        input.append("b");
        shadowOf(Looper.getMainLooper()).idle();
        // The extra character is removed, leaving exactly the 100 characters, and a toast names
        // the limit.
        assertEquals(hundred, input.getText().toString());
        assertEquals("不能超过100字", ShadowToast.getTextOfLatestToast());
    }
}
