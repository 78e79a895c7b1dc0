/*
 * Runs update downloads in a started Service whose work is serialized on one HandlerThread.
 * Callers use requestDownload or requestCancelDownload, which start the service with an Intent
 * carrying an action code plus file URL and path. onStartCommand passes that Intent and its
 * startId to handleCommand, which queues them as a Message for ServiceHandler. The handler builds
 * a RetryDownloader for each download and keeps it in mDownloader so a later cancel can reach it,
 * then calls stopSelf with that startId. onCreate creates the looper and handler before any
 * command is handled, and onDestroy quits the looper.
 */
package com.meizu.health.update;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.meizu.health.log.HLog;
import com.meizu.update.filetransfer.Downloader;
import com.meizu.update.filetransfer.extend.RetryDownloader;
import com.meizu.update.filetransfer.retry.DownloadRetryTracker;
import com.meizu.update.filetransfer.retry.IRetryTracker;

public class UpdateService extends Service {

    private static final String TAG = UpdateService.class.getSimpleName();

    /**
     * Extra key for the action code; its value is one of the MSG_ constants and becomes
     * Message.what.
     */
    private static final String EXTRA_ACTION = "action";


    private static final String EXTRA_FILE_URL = "extra_file_url";
    private static final String EXTRA_FILE_PATH = "extra_file_path";
    private static final String EXTRA_FILE_NOTIFY = "sxtra_file_notify";

    //1: Download
    private static final int MSG_DOWNLOAD = 1;
    //2: INSTALL
    private static final int MSG_INSTALL = 2;
    //3: ClearCache
    private static final int MSG_CLEAR_CACHE = 3;

    private static final int MSG_CANCEL = 0;


    private Handler mUiHandler;

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    /**
     * Holds the latest downloader. It is written on the worker thread and read on the main thread
     * by handleCommand's cancel, hence volatile.
     */
    private volatile RetryDownloader mDownloader;


    private static long sLastShowDialogTime = 0;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the start Intent; handleCommand only queues Intents that have extras, so
            // bundle is non-null here.
            final Intent intent = (Intent) msg.obj;

            Bundle bundle = intent.getExtras();

            switch (msg.what) {
                case MSG_DOWNLOAD: {
                    String url = bundle.getString(EXTRA_FILE_URL);
                    String path = bundle.getString(EXTRA_FILE_PATH);
                    bundle.getBoolean(EXTRA_FILE_NOTIFY);
                    startDownload(getBaseContext(), url,path);
                    break;
                }
                case MSG_CANCEL:
                    cancelDownload();
                    break;
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived, so
            // later queued commands still run; action codes with no case above also end here.
            UpdateService.this.stopSelf(msg.arg1);

        }
    }

    /**
     * startId travels in arg1 so the handler can pass it back to stopSelf after the task.
     */
    private void runTask(int what, Intent intent, int startId) {
        Message msg = mServiceHandler.obtainMessage(what, startId, 0, intent);
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HLog.e("onCreate");
        HandlerThread thread = new HandlerThread("MzUpdateComponentService[InternalTread]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mUiHandler = new Handler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HLog.e("onDestroy");
        mServiceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // With START_NOT_STICKY, the system does not recreate the service to redo a request lost
        // when the process is killed.
        return Service.START_NOT_STICKY;
    }

    private void handleCommand(Intent commandIntent, int startId) {
        if (commandIntent != null && commandIntent.getExtras() != null) {
            // A cancel is applied at once on the calling thread because the worker may still be
            // inside an earlier download message; the cancel is also queued so its startId reaches
            // stopSelf in order.
            if (commandIntent.getExtras().getInt(EXTRA_ACTION) == MSG_CANCEL) {
                cancelDownload();
            }
            runTask(commandIntent.getExtras().getInt(EXTRA_ACTION), commandIntent, startId);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Each call issues one service command; several calls queue up and download one after another
     * on the worker thread.
     */
    public static final void requestDownload(Context context, String url, String path, boolean isNotify) {
        Intent requestDownloadIntent = new Intent(context, UpdateService.class);
        requestDownloadIntent.putExtra(EXTRA_ACTION, MSG_DOWNLOAD);
        requestDownloadIntent.putExtra(EXTRA_FILE_URL, url);
        requestDownloadIntent.putExtra(EXTRA_FILE_PATH, path);
        requestDownloadIntent.putExtra(EXTRA_FILE_NOTIFY, isNotify);
        context.startService(requestDownloadIntent);
    }


    public static final void requestCancelDownload(Context context) {
        Intent requestDownloadIntent = new Intent(context, UpdateService.class);
        requestDownloadIntent.putExtra(EXTRA_ACTION, MSG_CANCEL);
        context.startService(requestDownloadIntent);
    }

    private static final PendingIntent createPendingIntent(Context context,
                                                           int requestItem, Intent intent) {
        return PendingIntent.getService(context, requestItem, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wraps a plain Downloader in a RetryDownloader, with a DownloadRetryTracker built with 5 and
     * the same URL as backup, and runs it on the worker thread. Exceptions are printed and
     * dropped, so no failure reaches the requester.
     */
    private void startDownload(Context context, String url, final String path){
        Downloader mDownloaderImpl = new Downloader(url, path, null, null);

        mDownloaderImpl.addOnDownloadProgressLinstenr(new Downloader.DownloadProgressLinstener() {
            @Override
            public void onDownloadProgressChange(int progress, long speed) {
            }
        });

        IRetryTracker retryTracker = new DownloadRetryTracker(5);
        retryTracker.setBackupUrl(url);

        mDownloader = new RetryDownloader(context, url,
                mDownloaderImpl, retryTracker);

        try {
            mDownloader.execDownload(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no download has been started since the service was created.
     */
    private void cancelDownload(){
        if (mDownloader != null){
            mDownloader.cancel();
        }
    }



    private void runOnUi(Runnable r) {
        mUiHandler.post(r);
    }

    public static class DownloadBean {

        protected String url;

        protected String path;

        protected boolean isnotify;

        public DownloadBean(String url, String path, boolean isnotify) {
            this.url = url;
            this.path = path;
            this.isnotify = isnotify;
        }
    }
}
