package standin.pay;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.meizu.compaign.ITaskResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the campaign app's task service (com.meizu.compaign, action
 * com.meizu.compaign.RESULT): it takes every report of a finished task and keeps it.
 */
public class CompaignStandInService extends Service {

    /** One report as the campaign app got it. */
    public static final class Report {
        public final String packageName;
        public final long compaignId;
        public final long taskId;
        public final Bundle bundle;
        public final String taskType;
        public final String taskData;

        Report(String packageName, long compaignId, long taskId, Bundle bundle, String taskType, String taskData) {
            this.packageName = packageName;
            this.compaignId = compaignId;
            this.taskId = taskId;
            this.bundle = bundle;
            this.taskType = taskType;
            this.taskData = taskData;
        }
    }

    private static final List<Report> sReports = new ArrayList<>();

    /** The reports received so far. */
    public static synchronized List<Report> reports() {
        return new ArrayList<>(sReports);
    }

    private static synchronized boolean add(Report report) {
        return sReports.add(report);
    }

    private final ITaskResponse.Stub mBinder = new ITaskResponse.Stub() {
        @Override
        public boolean finishTask(String packageName, long compaignId, long taskId, Bundle bundle) {
            return add(new Report(packageName, compaignId, taskId, bundle, null, null));
        }

        @Override
        public boolean finishTaskImplicit(String packageName, String taskType, String taskData) {
            return add(new Report(packageName, -1, -1, null, taskType, taskData));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
