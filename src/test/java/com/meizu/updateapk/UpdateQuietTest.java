/*
 * Runs UpdateManagerImpl.updateApkQuiet against the plug-in server that StandIns starts, then
 * checks the status sequence, the progress and the file written. The update helper blocks on a
 * latch that COMPLETED or ERROR releases, recording every status and progress percent along the
 * way. statuses is cleared on each call but progress never is, so the second test's empty check
 * covers both of its updates.
 */
package com.meizu.updateapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meizu.updateapk.impl.UpdateManagerImpl;
import com.meizu.updateapk.interfaces.IUpdateQuietListener.Status;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandIns;

/** The quiet updater against the plug-in server: check, download with progress, file in place. */
@RunWith(RobolectricTestRunner.class)
public class UpdateQuietTest {

    private Context context;
    /**
     * Copy-on-write lists because the listeners may add entries from the updater's threads while
     * the test thread reads them.
     */
    private final List<Status> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        StandIns.startAll();
        context = RuntimeEnvironment.getApplication();
    }

    private void update(String pkg, String version, File dest) throws Exception {
        statuses.clear();
        CountDownLatch done = new CountDownLatch(1);
        // The first listener argument is ignored. Only COMPLETED and ERROR count down, so any
        // other final status ends in the timeout below.
        UpdateManagerImpl.updateApkQuiet(context, pkg, version, dest.getPath(), (quiet, status) -> {
            statuses.add(status);
            if (status == Status.COMPLETED || status == Status.ERROR) {
                done.countDown();
            }
        }, (percent, size) -> progress.add(percent));
        // false here means no final status arrived within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsTheCheckedPluginWithProgress() throws Exception {
        // The destination sits under files/plugins, and the updater writes to that path.
        File dest = new File(context.getFilesDir(), "plugins/libcom_meizu_health_app_ryfit.so");
        update("com.meizu.health.app.ryfit", "1.0", dest);
        // Exactly these three statuses, in this order, with nothing in between.
        assertEquals(List.of(Status.CHECKING, Status.DOWNLOADING, Status.COMPLETED), statuses);
        assertTrue(progress.size() > 2);
        // The last progress value must be 100, after at least three reports.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // 40 KiB is the length of the file the plug-in server serves for this package.
        assertEquals(40 * 1024, dest.length());
        // No .tmp file may remain beside dest once COMPLETED has been reported.
        assertFalse(new File(dest.getPath() + ".tmp").exists());
    }

    @Test
    public void unknownPackageOrCurrentVersionEndsInErrorWithoutFile() throws Exception {
        File dest = new File(context.getFilesDir(), "plugins/libcom_example_app_none.so");
        update("com.example.app.none", "1.0", dest);
        assertEquals(List.of(Status.CHECKING, Status.ERROR), statuses);
        // the plug-in server publishes 1.1: a check at that version finds nothing new
        dest = new File(context.getFilesDir(), "plugins/libcom_meizu_health_app_ryfit.so");
        // A second check with a known package: only the version differs from the first test, and
        // it still ends in ERROR.
        update("com.meizu.health.app.ryfit", "1.1", dest);
        assertEquals(List.of(Status.CHECKING, Status.ERROR), statuses);
        // progress is never cleared, so empty means neither update reported any progress.
        assertTrue(progress.isEmpty());
        assertFalse(dest.exists());
    }
}
