package meizu.sdk.compaign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pay.CompaignStandInService;

@RunWith(RobolectricTestRunner.class)
public class CompaignTest {

    private static void waitForReports(int count) throws InterruptedException {
        for (int i = 0; i < 200 && CompaignStandInService.reports().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void finishedTasksReachTheCampaignApp() throws Exception {
        Intent intent = new Intent("com.meizu.compaign.RESULT").setPackage("com.meizu.compaign");
        IBinder binder = Robolectric.buildService(CompaignStandInService.class, intent).create().get().onBind(intent);
        // As on Android, unbinding doesn't call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.meizu.compaign", CompaignStandInService.class.getName()), binder);
        int before = CompaignStandInService.reports().size();

        CompaignTaskManager manager = new CompaignTaskManager(RuntimeEnvironment.getApplication());
        Bundle bundle = new Bundle();
        bundle.putInt("steps", 12000);
        manager.finishTask(5L, 7L, bundle);
        waitForReports(before + 1);
        manager.finishTaskImplicit("step_goal", "12000");
        waitForReports(before + 2);

        List<CompaignStandInService.Report> reports = CompaignStandInService.reports();
        assertEquals(before + 2, reports.size());
        CompaignStandInService.Report task = reports.get(before);
        assertEquals("com.meizu.health", task.packageName);
        assertEquals(5L, task.compaignId);
        assertEquals(7L, task.taskId);
        assertEquals(12000, task.bundle.getInt("steps"));
        CompaignStandInService.Report implicit = reports.get(before + 1);
        assertEquals("com.meizu.health", implicit.packageName);
        assertEquals("step_goal", implicit.taskType);
        assertEquals("12000", implicit.taskData);
    }

    @Test
    public void campaignIntentParsesIntoTaskAndAward() {
        Intent intent = new Intent()
                .putExtra("COMPAIGN_ID", 5L).putExtra("TASK_ID", 7L)
                .putExtra("TASK_TYPE", "step_goal").putExtra("TASK_DATA", "12000")
                .putExtra("USER_AWARD_ID", 42L).putExtra("AWARD_NAME", "积分")
                .putExtra("AWARD_TYPE", "point").putExtra("AWARD_CONTENT", "50").putExtra("AWARD_SOURCE", "health");

        CompaignTask task = new CompaignTask(intent);
        assertEquals(5L, task.getCompaignId());
        assertEquals(7L, task.getTaskId());
        assertEquals("step_goal", task.getTaskType());
        assertEquals("12000", task.getTaskData());

        CompaignAward award = new CompaignAward(intent);
        assertEquals(42L, award.getAwardId());
        assertEquals("积分", award.getAwardName());
        assertEquals("point", award.getAwardType());
        assertEquals("50", award.getAwardData());
        assertEquals("health", award.getAwardSource());
    }
}
