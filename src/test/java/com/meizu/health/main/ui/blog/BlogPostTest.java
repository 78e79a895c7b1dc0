/*
 * Posts a blog entry end to end. After signing in with the test server, the test seeds a tag and a
 * PNG served by a media content provider. It then ticks the tag, types text, picks the picture
 * through ImageScanActivity, sets a place from a faked result, confirms, and reads the post the
 * server received. A Waiting activity is built first and records the events that completing the
 * post sends to open screens, so the test can check both blog events, their order, their topic id
 * and their photo count.
 */
package com.meizu.health.main.ui.blog;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.eventbus.HAbsEvent;
import com.meizu.health.main.map.HLocation;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.ui.imagescan.ImageScanActivity;
import com.meizu.health.main.ui.more.MoreScreensTest;
import com.meizu.health.utils.HPerfSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.Backend;
import standin.server.SettingsRoutes;
import standin.server.StandIns;

/** A post with a tag, text, a picture and a place reaches the server, and the waiting pages are told. */
@RunWith(RobolectricTestRunner.class)
public class BlogPostTest {

    /** A screen of the app that waits for the blog events, as WebActivity and MainActivity do. */
    public static class Waiting extends BaseActivity {
        /**
         * Each event is stored as "id:topic_id:photosize", so one list comparison checks both the
         * order and the contents.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public int getContentViewId() {
            return R.layout.activity_about;
        }

        @Override
        public void initActivity() {
        }

        @Override
        public void onHandleEventMessage(int id, Bundle data) {
            events.add(id + ":" + data.getInt("topic_id") + ":" + data.getInt("photosize"));
        }
    }

    @Test
    public void postWithTagTextPictureAndPlace() throws Exception {
        StandIns.startAll();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // HPerfSet is given the application before the signed-in token and uid are stored in it.
        HPerfSet.get().init(RuntimeEnvironment.getApplication());
        String token = Backend.get().signIn("blog" + System.nanoTime());
        HPerfSet.putString("key_ucenter_token", token);
        HPerfSet.putInt("key_ucenter_uid", Backend.get().uidOfToken(token));
        // Tag 31 is the one the test later ticks by its text; the post must send its id.
        SettingsRoutes.addTag(31, "跑步");
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim");
        dir.mkdirs();
        // The picture to post: a 64x48 PNG written into the folder the media provider serves.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "run.png"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MoreScreensTest.Media.dir = dir;
        // Registers that provider under the authority "media".
        Robolectric.buildContentProvider(MoreScreensTest.Media.class).create("media");
        // Built before the blog screen, so it is already open when the events are sent.
        Waiting page = Robolectric.buildActivity(Waiting.class).setup().get();

        Intent intent = new Intent().putExtra("title_web", "晨跑").putExtra("color_actionbar", "").putExtra("id_topicid", 7);
        BlogMainActivity blog = Robolectric.buildActivity(BlogMainActivity.class, intent).setup().get();
        LinearLayout tags = blog.findViewById(R.id.layout_blog_tags);
        waitFor(() -> tags.getChildCount() > 0);
        // Clicks only the checkbox whose text matches tag 31.
        for (int i = 0; i < tags.getChildCount(); i++) {
            CheckBox tag = (CheckBox) tags.getChildAt(i);
            if ("跑步".equals(tag.getText().toString())) {
                tag.performClick();
            }
        }
        ((TextView) blog.findViewById(R.id.edit_blog)).setText("5 km before work");

        GridView grid = blog.findViewById(R.id.grid_blog);
        // Cell 0 holds the add button, which starts the image picker.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_bmp_add).performClick();
        Intent pick = shadowOf(blog).getNextStartedActivity();
        ImageScanActivity scan = Robolectric.buildActivity(ImageScanActivity.class, pick).setup().get();
        GridView scanGrid = scan.findViewById(R.id.grid_scan);
        // Ticks the first image and confirms.
        scanGrid.getAdapter().getView(0, null, scanGrid).findViewById(R.id.cbox_scan).performClick();
        scan.findViewById(R.id.btn_toolbar_cfm).performClick();
        // The grid grows to two cells once the picked picture is added.
        waitFor(() -> grid.getAdapter().getCount() == 2);

        blog.findViewById(R.id.tv_blog_place).performClick();
        Intent poi = shadowOf(blog).getNextStartedActivityForResult().intent;
        assertEquals(BlogSearchPoiActivity.class.getName(), poi.getComponent().getClassName());
        // Result code 4 carries the chosen place as an HLocation under "data".
        shadowOf(blog).receiveResult(poi, 4, new Intent().putExtra("data", new HLocation().setName("香洲中心公园")));
        assertEquals("香洲中心公园", ((TextView) blog.findViewById(R.id.tv_blog_place)).getText().toString());

        // The server's post count before confirming, so the new post is the one at this index.
        int before = SettingsRoutes.threads().size();
        blog.findViewById(R.id.btn_base_confirm).performClick();
        waitFor(() -> SettingsRoutes.threads().size() > before && page.events.size() == 2);
        Map<String, String> post = SettingsRoutes.threads().get(before);
        assertEquals("5 km before work", post.get("description"));
        assertEquals("31", post.get("tag_ids"));
        assertEquals("香洲中心公园", post.get("address"));
        assertEquals("7", post.get("topic_id"));
        assertTrue(post.get("images").contains("/upload/files/"));
        // Both events carry topic 7 and one photo, and the topic event comes first.
        assertEquals(List.of(HAbsEvent.EVENT_TOPIC_BLOG_DONE + ":7:1", HAbsEvent.EVENT_BLOG_DONE + ":7:1"), page.events);
        assertTrue(blog.isFinishing());
    }
}
