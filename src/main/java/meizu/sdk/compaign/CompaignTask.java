/*
 * Carries a campaign id, task id, task type and task data, built either from explicit values or
 * from the extras of a received Intent. The Intent constructor reads each extra under a fixed key
 * and defaults the ids to -1. It logs an error for a missing id or type and a warning for empty
 * data, but still builds the object. CompaignTaskManager.finishTask takes these two ids and
 * returns without doing anything when either is below zero, so a task read from an Intent lacking
 * them cannot be finished.
 */
package meizu.sdk.compaign;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * 任务处理实体
 * <ul>
 *  <li>{@link #getCompaignId()}</li>
 *  <li>{@link #getTaskId()}</li>
 *  <li>{@link #getTaskType()}</li>
 *  <li>{@link #getTaskData()}</li>
 * </ul>
 *
 */
public class CompaignTask {

    private static final String PARAM_COMPAIGN_ID = "COMPAIGN_ID";
    private static final String PARAM_TASK_ID = "TASK_ID";
    private static final String PARAM_TASK_TYPE = "TASK_TYPE";
    private static final String PARAM_TASK_DATA = "TASK_DATA";
    /**
     * Same -1 default as in the award class; because it is negative, finishTask ignores a task
     * carrying it.
     */
    private static final long INVALID_ID = -1;

    //活动标识
    private long mCompaignId;
    //任务标识
    private long mTaskId;
    //任务类型
    private String mTaskType;
    //任务单元数据
    private String mTaskData;

    /**
     * Takes the values as given, with no validation or logging.
     */
    public CompaignTask(long compaignId, long taskId, String type, String data) {
        mCompaignId = compaignId;
        mTaskId = taskId;
        mTaskType = type;
        mTaskData = data;
    }

    /**
     * 根据{@link Intent}加载对应的数据
     *
     * @param intent 广播传进来的参数
     */
    public CompaignTask(Intent intent) {
        if (intent == null) {
            Log.e("CompaignSDK", "TaskEntity: initial intent can't be null");
        }
        mCompaignId = intent.getLongExtra(PARAM_COMPAIGN_ID, INVALID_ID);
        if (mCompaignId == INVALID_ID) {
            Log.e("CompaignSDK", "TaskEntity: initial compaignId is invalid");
        }
        mTaskId = intent.getLongExtra(PARAM_TASK_ID, INVALID_ID);
        if (mTaskId == INVALID_ID) {
            Log.e("CompaignSDK", "TaskEntity: initial taskId is invalid");
        }
        mTaskType = intent.getStringExtra(PARAM_TASK_TYPE);
        if (TextUtils.isEmpty(mTaskType)) {
            Log.e("CompaignSDK", "TaskEntity: initial taskType is invalid");
        }
        mTaskData = intent.getStringExtra(PARAM_TASK_DATA);
        if (TextUtils.isEmpty(mTaskData)) {
            Log.w("CompaignSDK", "TaskEntity: initial mTaskData is empty");
        }
    }

    public long getCompaignId() {
        return mCompaignId;
    }

    public long getTaskId() {
        return mTaskId;
    }

    public String getTaskType() {
        return mTaskType;
    }

    public String getTaskData() {
        return mTaskData;
    }
}
