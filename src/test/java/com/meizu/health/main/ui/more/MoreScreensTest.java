package com.meizu.health.main.ui.more;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.main.ui.imagescan.ImageScanActivity;
import com.meizu.health.main.ui.imagescan.ImageScanSelected;
import com.meizu.health.main.ui.imagescan.ImageScanSingle;
import com.meizu.health.main.utils.HMainUtils;
import com.meizu.health.utils.HPerfSet;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.Backend;
import standin.server.SettingsRoutes;
import standin.server.StandIns;
import standin.server.UpdateRoutes;

/** The More screen's Remind switches, feedback with pictures, update check and About. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    /** The screens' delayed work runs while the test waits. */
    private static final Duration TICK = Duration.ofMillis(25);
    /**
     * The folder of test pictures created in setUp; the preview test builds its paths from it.
     */
    private File pictures;

    /** The device's media store: the pictures in a folder, newest first. */
    public static class Media extends ContentProvider {
        /**
         * Static, so it must be assigned before any screen queries the provider; it is shared by
         * every test that registers this class.
         */
        public static File dir;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready to serve queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever column names the caller asks for, but every row has three
            // values (path, name, last-modified time), so the projection must name three columns
            // or addRow throws.
            MatrixCursor c = new MatrixCursor(projection);
            File[] files = dir.listFiles();
            // Sorting by path gives a fixed row order, a.png before b.png, so grid cell 0 is
            // always the same file.
            java.util.Arrays.sort(files);
            for (File f : files) {
                c.addRow(new Object[] {f.getPath(), f.getName(), f.lastModified()});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        // Reports external storage as mounted, so screens that check for storage before reading
        // pictures go ahead.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        HPerfSet.get().init(RuntimeEnvironment.getApplication());
        // The nanoTime suffix gives each test a new account, so switches or feedback from an
        // earlier test cannot leak in.
        String token = Backend.get().signIn("more" + System.nanoTime());
        HPerfSet.putString("key_ucenter_token", token);
        // The uid stored next to the token is the one the backend assigned to it, so the two
        // always agree.
        HPerfSet.putInt("key_ucenter_uid", Backend.get().uidOfToken(token));
        pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim");
        pictures.mkdirs();
        for (String name : new String[] {"a.png", "b.png"}) {
            // Each picture is 40 pixels wide; the feedback test later expects that width in the
            // uploaded image data.
            Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Media.dir = pictures;
        // Registers the provider under the authority "media", after Media.dir is set, so queries
        // through that authority reach the test folder.
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    private static boolean logged(String line) {
        // Compares each log message for equality with the whole line, so a message that only
        // contains the text does not count.
        return ShadowLog.getLogs().stream().anyMatch(l -> line.equals(l.msg));
    }

    private static View cell(GridView grid, int position) {
        // Asks the adapter for a freshly built cell rather than a child of the grid; clicks on it
        // reach whatever listeners the adapter attached while building it.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void remindSwitchesAreSavedToAndReadFromTheServer() throws Exception {
        RemindActivity remind = Robolectric.buildActivity(RemindActivity.class).setup().get();
        // The screen downloads the account's settings when it opens; waiting for that log line
        // keeps the later upload from racing the download.
        waitFor(() -> logged("downloadUserSettingonComplete"), TICK);
        ListView list = remind.findViewById(R.id.common_list);
        View row = list.getAdapter().getView(0, null, list);
        // Clicking the first row's checkbox turns the NOTICE switch off; the local value changes
        // at once, and the upload follows asynchronously.
        row.findViewById(R.id.cbox_reming).performClick();
        assertFalse(UserSettingMgr.get().getPushSwitch(UserSettingMgr.UserSetting.NOTICE));
        waitFor(() -> logged("uploadUserSetting:onComplete"), TICK);

        // another install of the same account: local switches on, the server's come back
        UserSettingMgr.get().resetUserSetting();
        Robolectric.buildActivity(RemindActivity.class).setup();
        waitFor(() -> !UserSettingMgr.get().getPushSwitch(UserSettingMgr.UserSetting.NOTICE), TICK);
        assertFalse(UserSettingMgr.get().getPushSwitch(UserSettingMgr.UserSetting.NOTICE));
        assertTrue(UserSettingMgr.get().getPushSwitch(UserSettingMgr.UserSetting.SYSTEM));
    }

    @Test
    public void feedbackSendsTextAndOnlyThePicturesKept() throws Exception {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        Button submit = feedback.findViewById(R.id.btn_base_confirm);
        // With no text typed, the submit button starts disabled.
        assertFalse(submit.isEnabled());

        GridView grid = feedback.findViewById(R.id.grid_common);
        // Before any picture is picked, cell 0 is the add button, and clicking it starts the
        // picker activity.
        cell(grid, 0).findViewById(R.id.img_bmp_add).performClick();
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        assertEquals(ImageScanActivity.class.getName(), pick.getComponent().getClassName());
        ImageScanActivity scan = Robolectric.buildActivity(ImageScanActivity.class, pick).setup().get();
        GridView scanGrid = scan.findViewById(R.id.grid_scan);
        // Ticks both pictures, in the provider's path order (a.png, then b.png), and confirms the
        // selection.
        cell(scanGrid, 0).findViewById(R.id.cbox_scan).performClick();
        cell(scanGrid, 1).findViewById(R.id.cbox_scan).performClick();
        scan.findViewById(R.id.btn_toolbar_cfm).performClick();
        // Two picked pictures make three cells. Cell 0 then holds a picture, so the add cell has
        // moved after the pictures.
        waitFor(() -> grid.getAdapter().getCount() == 3, TICK);
        assertEquals(3, grid.getAdapter().getCount());

        // preview the first, drop it, go back
        cell(grid, 0).findViewById(R.id.img_bmp).performClick();
        // The preview is started for a result, so its reply has to be handed back to the feedback
        // screen further down.
        Intent preview = shadowOf(feedback).getNextStartedActivityForResult().intent;
        ImageScanSelected selected = Robolectric.buildActivity(ImageScanSelected.class, preview).setup().get();
        // Records the path of the first picture, the one the preview drops.
        String dropped = preview.getStringArrayListExtra("scan_paths").get(0);
        // In the preview, the confirm button unticks the picture shown, and back returns the
        // remaining selection as the result.
        selected.findViewById(R.id.btn_toolbar_cfm).performClick();
        selected.findViewById(R.id.img_toolbar_back).performClick();
        // The two activities were built separately, so the preview's result code and intent are
        // delivered to the feedback screen by hand.
        shadowOf(feedback).receiveResult(preview, shadowOf(selected).getResultCode(), shadowOf(selected).getResultIntent());
        waitFor(() -> grid.getAdapter().getCount() == 2, TICK);
        assertEquals(2, grid.getAdapter().getCount());

        ((TextView) feedback.findViewById(R.id.edit_feedback)).setText("sync is slow");
        // Counts the stored feedback entries first, so the new entry can be found at index before
        // even when earlier tests sent feedback.
        int before = SettingsRoutes.feedback().size();
        submit.performClick();
        waitFor(() -> SettingsRoutes.feedback().size() > before, TICK);
        Map<String, String> sent = SettingsRoutes.feedback().get(before);
        assertEquals("sync is slow", sent.get("description"));
        com.google.gson.JsonArray images = new com.google.gson.JsonParser().parse(sent.get("images")).getAsJsonArray();
        // Only the picture kept after the preview is sent; its width of 40 matches the bitmaps
        // written in setUp.
        assertEquals(1, images.size());
        assertEquals(40, images.get(0).getAsJsonObject().get("width").getAsInt());
        assertFalse(dropped.isEmpty());
    }

    @Test
    public void previewOfTheOnlyPictureTicksThatPicture() throws Exception {
        java.util.ArrayList<String> only = new java.util.ArrayList<>();
        only.add(new File(pictures, "a.png").getPath());
        // Opens the single-picture preview on one picture, with nothing selected yet and a
        // selection limit of 9.
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), ImageScanSingle.class)
                .putStringArrayListExtra("scan_paths", only)
                .putStringArrayListExtra("select_paths", new java.util.ArrayList<String>())
                .putExtra("default_index", 0)
                .putExtra("max_count", 9);
        ImageScanSingle single = Robolectric.buildActivity(ImageScanSingle.class, preview).setup().get();
        single.findViewById(R.id.cbox_mark).performClick();
        single.findViewById(R.id.btn_toolbar_cfm).performClick();
        // the next test's clock starts again, and its first click must not count as a quick second one
        java.lang.reflect.Field lastClick = HMainUtils.class.getDeclaredField("sLastClick");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
        // Ticking the only picture and confirming returns a selection equal to that one-path list.
        assertEquals(only, shadowOf(single).getResultIntent().getStringArrayListExtra("select_paths"));
    }

    @Test
    public void moreChecksForUpdateAndShowsAbout() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        ListView list = more.findViewById(R.id.common_list);
        // Version code 91 with name 1.0.91 matches the installed version shown by About at the
        // end, so the check reports that no update exists.
        UpdateRoutes.publish("com.meizu.health", 91, "1.0.91", new byte[] {1});
        // Row 2 of the More list is the update row, and its version text shows the result of the
        // check.
        View updateRow = list.getAdapter().getView(2, null, list);
        list.performItemClick(updateRow, 2, 2);
        TextView status = updateRow.findViewById(R.id.tv_version);
        waitFor(() -> "当前已经是最新版本".equals(status.getText().toString()), TICK);
        assertEquals("当前已经是最新版本", status.getText().toString());

        // Publishing version code 95 makes a newer build available, so the next check opens a
        // dialog titled with the new version name.
        UpdateRoutes.publish("com.meizu.health", 95, "1.0.95", new byte[] {1});
        list.performItemClick(updateRow, 2, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, TICK);
        assertEquals("1.0.95", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Row 3 opens About, which shows the installed version name with a "V" prefix.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent aboutIntent = shadowOf(more).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        assertEquals("V1.0.91", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }
}
