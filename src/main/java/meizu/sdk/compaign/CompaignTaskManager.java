/*
 * Reports finished tasks to a fixed external campaign package over a bound service, binding on
 * demand and unbinding after each report. Each public call validates its arguments and starts a
 * bind if no service handle is held. It then hands the remote call to a new thread, which waits up
 * to 5 seconds on SERVICE_LOCK for onServiceConnected to publish the ITaskResponse handle. The
 * handle, the bound flag and the lock are shared by all calls on one instance. On a
 * DeadObjectException the handle is dropped and the bind-and-call sequence runs again with one
 * fewer retry left. If no handle arrives, the thread unbinds instead of calling.
 */
package meizu.sdk.compaign;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.compaign.ITaskResponse;

/**
 * 任务管理类
 *
 */
public class CompaignTaskManager {
    private static final String TAG = CompaignTaskManager.class.getSimpleName();
    /**
     * 活动应用包名
     */
    private static final String PACKAGE_COMPAIGN = "com.meizu.compaign";
    /**
     * 任务完成绑定action
     */
    private static final String ACTION_TASK_RESULT = "com.meizu.compaign.RESULT";
    /**
     * 服务等待时间间隔
     */
    private static final int WAIT_INTERVAL = 5000;
    /**
     * 上下文对象
     */
    private Context mContext;

    /**
     * 服务句柄
     */
    private ITaskResponse mTaskResponse;

    /**
     * 服务绑定标识
     */
    private boolean serviceBinded = false;

    /**
     * 服务同步锁
     */
    private Object SERVICE_LOCK = new Object();

    /**
     * 服务连接体
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        /**
         * 断开连接操作
         *
         * @param className 关闭的连接体
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG, "onServiceDisconnected");
            synchronized (SERVICE_LOCK) {
                // Clearing the handle makes the next bindCompaignService bind again instead of
                // reusing a dead binder.
                mTaskResponse = null;
            }
        }

        /**
         * 建立连接操作
         *
         * @param className 成功的连接体
         * @param service 连接的服务句柄
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(TAG, "onServiceConnected");
            // The handle is assigned before notifyAll so that a woken waiter reads the new value.
            mTaskResponse = ITaskResponse.Stub.asInterface(service);
            synchronized (SERVICE_LOCK) {
                SERVICE_LOCK.notifyAll();
            }
        }
    };

    /**
     * 构造函数
     *
     * @param context 应用上下文
     */
    public CompaignTaskManager(Context context) {
        mContext = context;
    }

    /**
     * 通知活动服务器, 某任务完成
     *
     * @param compaignId 活动标识, 来自于{@link CompaignTask} 实体标识
     * @param taskId 任务标识, 来自于{@link CompaignTask}实体标识
     * @param bundle 需要传递的数据
     */
    public void finishTask(final long compaignId, final long taskId, final Bundle bundle) {
        // Starts with a retry budget of 2; a retry runs while the budget is 0 or more, so the
        // budgets 2, 1, 0, -1 allow up to four attempts in total.
        finishTask(compaignId, taskId, bundle, 2);
    }

    /**
     * 通知活动服务器, 某任务完成
     *
     * @param compaignId 活动标识, 来自于{@link CompaignTask}实体标识
     * @param taskId 任务标识, 来自于{@link CompaignTask}实体标识
     * @param bundle 需要传递的数据
     * @param resendTimes 重试次数
     */
    private void finishTask(final long compaignId, final long taskId, final Bundle bundle, final int resendTimes) {
        // Negative ids, including the -1 default from CompaignTask, end the call before anything
        // is bound.
        if (compaignId < 0L || taskId < 0L) {
            return;
        }
        // Binding is requested on the caller's thread, so the connection can already be under way
        // when the worker starts waiting.
        bindCompaignService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                waitForBindResult();
                // Copied to a local so that a disconnect nulling the field cannot change the
                // handle between the null check and the call.
                final ITaskResponse taskResponse = mTaskResponse;
                if (taskResponse != null) {
                    try {
                        boolean result = taskResponse.finishTask(mContext.getPackageName(), compaignId, taskId, bundle);
                        Log.v(TAG, "finish task result :" + result);
                    } catch (RemoteException e) {
                        //重试
                        e.printStackTrace();
                        if (e instanceof DeadObjectException) {
                            mTaskResponse = null;
                            if (resendTimes >= 0) {
                                // The retry binds again and starts a fresh worker; because the
                                // handle was just cleared, the unbind that follows this block does
                                // nothing for this attempt.
                                finishTask(compaignId, taskId, bundle, resendTimes - 1);
                            }
                        }
                    }
                    unbindCompaignService();
                } else {
                    Log.e(TAG, "finishTask error");
                    // Without a handle, the wait timed out or the bind failed; a bind that is
                    // still registered is released here so it does not stay open.
                    synchronized (SERVICE_LOCK) {
                        if (serviceBinded) {
                            mContext.getApplicationContext().unbindService(mServiceConnection);
                            serviceBinded = false;
                            mTaskResponse = null;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 通知活动服务器, 某类型任务完成
     *
     * @param taskType 任务类型
     * @param taskData 任务单元数据
     */
    public void finishTaskImplicit(final String taskType, final String taskData) {
        // Uses the same retry budget of 2 as finishTask, which allows up to four attempts.
        finishTaskImplicit(taskType, taskData, 2);
    }

    /**
     * 通知活动服务器, 某类型任务完成
     *
     * @param taskType 任务类型
     * @param taskData 任务单元数据
     * @param resendTimes 重试次数
     */
    private void finishTaskImplicit(final String taskType, final String taskData, final int resendTimes) {
        // Both strings must be non-empty; otherwise nothing is bound or sent.
        if (TextUtils.isEmpty(taskData) || TextUtils.isEmpty(taskType)) {
            return;
        }
        bindCompaignService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                waitForBindResult();
                final ITaskResponse taskResponse = mTaskResponse;
                if (taskResponse != null) {
                    try {
                        boolean result = taskResponse.finishTaskImplicit(mContext.getPackageName(), taskType, taskData);
                        Log.v(TAG, "finish Implict task result :" + result);
                    } catch (RemoteException e) {
                        //重试
                        e.printStackTrace();
                        if (e instanceof DeadObjectException) {
                            mTaskResponse = null;
                            if (resendTimes >= 0) {
                                finishTaskImplicit(taskType, taskData, resendTimes - 1);
                            }
                        }
                    }
                    unbindCompaignService();
                } else {
                    Log.e(TAG, "finishTask error");
                    synchronized (SERVICE_LOCK) {
                        if (serviceBinded) {
                            mContext.getApplicationContext().unbindService(mServiceConnection);
                            serviceBinded = false;
                            mTaskResponse = null;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 绑定活动服务器
     */
    private void bindCompaignService() {
        Log.v(TAG, "bindCompaignService");
        // A bind is only requested while no handle is held; an existing handle is reused as is.
        if (mTaskResponse == null) {
            Intent serviceIntent = generateServiceIntent();
            serviceBinded = mContext.getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 等待活动服务器连接
     *
     * 如果5s没有连接上, 则取消等待
     */
    private void waitForBindResult() {
        Log.v(TAG, "waitForBindResult start");
        synchronized (SERVICE_LOCK) {
            // The wait is skipped when the handle already exists; otherwise it ends on notify, on
            // timeout or on interrupt, and the caller checks the handle itself.
            if (mTaskResponse == null) {
                try {
                    SERVICE_LOCK.wait(WAIT_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.v(TAG, "waitForBindResult end");
    }

    /**
     * 解绑活动服务
     */
    private void unbindCompaignService() {
        Log.v(TAG, "unbindSyncService");
        synchronized (SERVICE_LOCK) {
            try {
                // Acts only while a handle is held; notifyAll also wakes any worker still waiting
                // on the lock.
                if (mTaskResponse != null && mServiceConnection != null) {
                    if (serviceBinded) {
                        mContext.getApplicationContext().unbindService(mServiceConnection);
                        serviceBinded = false;
                    }
                    SERVICE_LOCK.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 生成服务Intent
     *
     * @return 服务Intent
     */
    private Intent generateServiceIntent() {
        // The explicit package restricts the action to the campaign app, so no other app's service
        // can match the bind.
        Intent i = new Intent(ACTION_TASK_RESULT);
        i.setPackage(PACKAGE_COMPAIGN);
        return i;
    }
}
