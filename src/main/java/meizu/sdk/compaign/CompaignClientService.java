/*
 * Exposes an app-defined check of whether a task is complete to other processes through a bound
 * service. onBind creates one binder stub on first bind and returns that same instance afterwards.
 * The stub routes each incoming isTaskComplete transaction to the subclass's implementation.
 */
package meizu.sdk.compaign;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * 客户端服务{@link Service}
 * 应用可开启该服务, 以判断某任务是否完成
 */
public abstract class CompaignClientService extends Service {
    private CompaignClient mCompaignClient;

    @Override
    public IBinder onBind(Intent intent) {
        if (mCompaignClient == null) {
            mCompaignClient = new CompaignClient();
        }
        return mCompaignClient;
    }

    public abstract boolean isTaskComplete(long taskId, String taskType, String taskData);

    private class CompaignClient extends ICompaignClient.Stub {
        @Override
        public boolean isTaskComplete(long taskId, String taskType, String taskData) throws RemoteException {
            //调用子类的方法
            return CompaignClientService.this.isTaskComplete(taskId, taskType, taskData);
        }
    }
}
