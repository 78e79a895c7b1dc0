/*
 * Checks that reports from CompaignTaskManager's finishTask and finishTaskImplicit reach
 * CompaignStandInService through a bound service. The test builds that service, takes its binder
 * and has the shadow application hand the binder out for the RESULT intent. Reports are counted
 * from the size before the calls, because reports() is static and may already hold earlier
 * entries. Each report is awaited with waitFor before the next call.
 */
package meizu.sdk.compaign;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pay.CompaignStandInService;

/** Finished tasks reach the campaign app's service with their ids and data; a bad id sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class CompaignTaskManagerTest {

    @Test
    public void finishedTasksReachTheCampaignApp() throws Exception {
        // the campaign app, installed beside this one, serves the bind for its own package
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.meizu.compaign.RESULT").setPackage("com.meizu.compaign");
        // onBind is called on the built service directly, giving the binder the shadow hands to
        // bindService callers.
        IBinder binder = Robolectric.buildService(CompaignStandInService.class, intent).create().get().onBind(intent);
        // Stops unbindService from also firing onServiceDisconnected in the shadow.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binds made with this intent get the binder under the campaign app's component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.meizu.compaign", CompaignStandInService.class.getName()), binder);
        // reports() keeps earlier entries, so all counts and indices are offsets from here.
        int before = CompaignStandInService.reports().size();

        CompaignTaskManager manager = new CompaignTaskManager(app);
        Bundle bundle = new Bundle();
        bundle.putInt("steps", 12000);
        // The call with campaign id -1 is expected to send nothing; the asserts find exactly two
        // new reports, the first with id 5.
        manager.finishTask(-1L, 7L, bundle);
        manager.finishTask(5L, 7L, bundle);
        // Waiting after each call keeps the two reports in a known order for the index checks
        // below.
        waitFor(() -> CompaignStandInService.reports().size() >= before + 1);
        manager.finishTaskImplicit("step_goal", "12000");
        waitFor(() -> CompaignStandInService.reports().size() >= before + 2);

        List<CompaignStandInService.Report> reports = CompaignStandInService.reports();
        // Exactly two: a report from the -1 call would fail this and shift the indices.
        assertEquals(before + 2, reports.size());
        CompaignStandInService.Report task = reports.get(before);
        // The manager reports the app's own package name.
        assertEquals("com.meizu.health", task.packageName);
        assertEquals(5L, task.compaignId);
        assertEquals(7L, task.taskId);
        assertEquals(12000, task.bundle.getInt("steps"));
        CompaignStandInService.Report implicit = reports.get(before + 1);
        assertEquals("step_goal", implicit.taskType);
        assertEquals("12000", implicit.taskData);
    }
}
