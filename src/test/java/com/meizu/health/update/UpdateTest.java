/*
 * Publishes app versions on the local update route and checks UpdateManager.checkout against them.
 * An older or equal version gives an up-to-date toast; a newer one shows a dialog titled with the
 * new version name. The second test checks that UpdateService downloads a published file byte for
 * byte. Results arrive from background work, so both tests wait with waitFor.
 */
package com.meizu.health.update;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIns;
import standin.server.UpdateRoutes;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void checkShowsNewerVersionOrSaysUpToDate() throws Exception {
        StandIns.startAll();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The test expects version code 91 to count as current and 92 as newer.
        UpdateRoutes.publish("com.meizu.health", 91, "1.0.91", new byte[] {1});
        UpdateManager.get().checkout(activity, true);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());

        UpdateRoutes.publish("com.meizu.health", 92, "1.0.92", new byte[] {1});
        UpdateManager.get().checkout(activity, true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.0.92", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void serviceRunsTheDownloadTask() throws Exception {
        StandIns.startAll();
        byte[] apk = {7, 8, 9, 10};
        UpdateRoutes.publish("com.example.other", 2, "2.0", apk);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File out = new File(activity.getCacheDir(), "dl/other.apk");

        UpdateService.requestDownload(activity, "http://update.example/update/file/com.example.other", out.getPath(), false);
        // Skips other started services until UpdateService's intent appears, then builds the
        // service from it and gives it a start command.
        Intent started = shadowOf(activity).getNextStartedService();
        while (!UpdateService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedService();
        }
        UpdateService service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1).get();
        // Waiting first for the file and then for its full length means the bytes are compared
        // only once all four are written.
        waitFor(out::exists);
        waitFor(() -> out.length() == apk.length);
        assertArrayEquals(apk, Files.readAllBytes(out.toPath()));
        // onDestroy is called directly rather than through the service controller.
        service.onDestroy();
    }
}
