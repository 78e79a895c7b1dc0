/*
 * Finds the plugin bundle for one device id and makes it available. findBundle first looks for the
 * device's stored package and checks that the Small framework already has that bundle. Otherwise
 * queryDevicePlugin asks the server with a blocking OkHttp call and starts a quiet OTA download
 * into the bundle download path. The two inner listeners post the results to the main thread
 * through uiHandler, and they share the completed flag so that onComplete fires at most once per
 * instance. loadDevicePlugin is the entry point that runs all of this on a new thread.
 */
package com.meizu.health.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.log.HLog;
import com.meizu.health.ucenter.UCenterMgr;
import com.meizu.updateapk.impl.UpdateManagerImpl;
import com.meizu.updateapk.interfaces.IUpdateQuiet;
import com.meizu.updateapk.interfaces.IUpdateQuietListener;
import com.meizu.updateapk.interfaces.check.ICheckInfo;
import com.meizu.updateapk.interfaces.check.IChecker;
import com.meizu.updateapk.interfaces.download.IDownloadProgressListener;
import com.meizu.updateapk.interfaces.download.IDownloader;
import com.meizu.updateapk.interfaces.download.IFileChecker;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import net.jaltador.small.Small;
import net.jaltador.small.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoadManager {
    private static final String TAG = PluginLoadManager.class.getSimpleName();

    /**
     * Bound to the main looper, so the OTA status and progress callbacks reach the ILoadListener
     * on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private int deviceId;
    /**
     * deviceCode, deviceName and pkgName are filled either by findBundle or by the server
     * response, and deviceCode and pkgName are what onComplete reports.
     */
    String deviceCode;
    String deviceName;
    String pkgName;
    /**
     * Both the status listener and the progress listener check this flag before calling
     * onComplete. Because both do so inside runnables on the main thread, they never interleave.
     */
    private boolean completed;

    public PluginLoadManager(Context context, int deviceId) {
        this.mContext = context;
        this.deviceId = deviceId;
    }

    /**
     * The local path calls onComplete directly on the calling thread. The network path blocks on
     * execute, so it must not run on the main thread.
     */
    public void queryDevicePlugin(ILoadListener loadListener) {
        if (findBundle()) {
            Log.d(TAG, "bundle for deviceId: " + deviceId+" found at local");
            loadListener.onComplete(deviceCode,pkgName);
        } else {
            String iotToken = UCenterMgr.get().getToken();
            HLog.d("queryDevicePlugin,deviceId: " + deviceId);
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
            HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("api.example")
                    .addPathSegment("device")
                    .addPathSegment("v1")
                    .addPathSegment("queryDevicePlugin")
                    .addQueryParameter("iottoken", iotToken)
                    .addQueryParameter("deviceId", String.valueOf(deviceId))
                    .build();
            Request request = new Request.Builder()
                    .url(url.url())
                    .build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                HLog.d("queryDevicePlugin,response: " + response);
                if (response.isSuccessful()) {
                    try {
                        JSONObject result = (new JSONObject(response.body().string()));
                        // The code is compared as a string, so only a "code" of exactly "200"
                        // proceeds.
                        String code = result == null ? "" : result.optString("code");
                        Log.d(TAG, "queryDevicePlugin,result: " + result.toString()+",code:"+code);
                        if (code.equals("200")) {
                            JSONObject data = result.optJSONObject("data");
                            if (data != null) {
                                String newVersion = data.optString("newVersion");
                                String downloadUrl = data.optString("url");
                                deviceCode = data.optString("deviceCode");
                                deviceName = data.optString("deviceName");
                                pkgName = data.optString("clientBoot");
                                HLog.d(TAG, "queryDevicePlugin,newVersion: " + newVersion + ", downloadUrl:" + downloadUrl + ", deviceCode:" + deviceCode + ", deviceName:" + deviceName + ", pkgName:"+pkgName);

                                String soName = "lib";
                                String tempDeviceCode = "1.0";
                                // Becomes the version passed to the OTA update: a digits-only
                                // deviceCode such as "3" is used as-is, while an empty value or
                                // one such as "v2" falls back to "1.0".
                                if (TextUtils.isEmpty(deviceCode)) {
                                    tempDeviceCode = "1.0";
                                } else if (TextUtils.isDigitsOnly(deviceCode)) {
                                    tempDeviceCode = deviceCode;
                                } else {
                                    tempDeviceCode = "1.0";
                                }

                                // The file name comes from the package: "a.b.c" gives
                                // "liba_b_c.so", and an empty package gives "lib" plus the current
                                // milliseconds plus ".so".
                                if (TextUtils.isEmpty(pkgName)) {
                                    soName +=""+System.currentTimeMillis();
                                } else {
                                    soName += pkgName.replaceAll("\\.", "_");
                                }
                                soName += ".so";

                                String tempFilePath= new File(FileUtils.getDownloadBundlePath(), soName).getPath();
                                HLog.d(TAG, "queryDevicePlugin,soName: " + soName + ",deviceCode:" + tempDeviceCode+",tempFilePath:"+tempFilePath);
                                loadFromOTA(mContext, pkgName, tempDeviceCode, tempFilePath, loadListener);
                                // Returning here skips the error callback below. Every other
                                // outcome falls through to onError: a failed HTTP status, a
                                // non-200 code, missing data, a JSON error or an IOException.
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Closes the body of a failed response, since it is never read.
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (loadListener != null) {
                loadListener.onError("没有插件");
            }
        }

    }

    /**
     * Returns true only when the stored record has a non-empty pkgName that Small recognizes as a
     * bundle. pkgName and deviceCode may already be overwritten when it returns false.
     */
    private boolean findBundle() {
        HealthDataDbHelper hdbHelper = HealthDataDbHelper.getInstance(mContext);
        JsonObject deviceObj = hdbHelper.queryBleHardware(deviceId);
        if (deviceObj != null) {
            try {
                JsonElement element_pkg = deviceObj.get("pkgName");
                JsonElement element_code = deviceObj.get("deviceCode");
                if (element_pkg != null && !element_pkg.isJsonNull()) {
                    pkgName = element_pkg.getAsString();
                    deviceCode = element_code.getAsString();
                    if (!TextUtils.isEmpty(pkgName) && Small.getBundle(pkgName) != null) {
                        return true;
                    }
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Both listeners wrap the same ILoadListener and share this instance's completed flag.
     */
    private void loadFromOTA(Context context,String packageName,String packageVersion,String destPath,ILoadListener loadListener) {
        HLog.d("loadFromOTA:"+",packageName:" + packageName);
        UpdateQuietListener mUpdateQuietListener = new UpdateQuietListener(loadListener);
        DownloadProgressListener mDownloadProgressListener = new DownloadProgressListener(loadListener);
        //执行OTA更新
        UpdateManagerImpl.updateApkQuiet(context,packageName,packageVersion,destPath,mUpdateQuietListener,mDownloadProgressListener);
    }

    /**
     * Creates a new manager per call, so completed and the device fields are never shared between
     * separate loads.
     */
    public static void loadDevicePlugin(Context context, int loadDeviceId, ILoadListener mLoadlistener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PluginLoadManager pluginLoadManager = new PluginLoadManager(context, loadDeviceId);
                pluginLoadManager.queryDevicePlugin(mLoadlistener);
            }
        }).start();
    }

    /**
     * Maps OTA status values to listener calls: CHECKING reports progress 0, DOWNLOADING is left
     * to the progress listener, COMPLETED reports completion once, and ERROR calls onError on
     * every occurrence.
     */
    class UpdateQuietListener implements IUpdateQuietListener {

        ILoadListener loadListener;

        public UpdateQuietListener(ILoadListener loadListener) {
            this.loadListener = loadListener;
        }
        @Override
        public void onStatus(IUpdateQuiet iUpdateQuiet, Status status) {
            Log.d(TAG, "UpdateQuietListener onStatus, " + status);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status.equals(Status.CHECKING)) {
                        loadListener.onProgress(0);
                    } else if (status.equals(Status.DOWNLOADING)){

                    } else if (status.equals(Status.COMPLETED) && !completed){
                        completed = true;
                        loadListener.onComplete(deviceCode,pkgName);
                    } else if (status.equals(Status.ERROR)) {
                        loadListener.onError("插件下载失败");
                    }
                }
            });
        }
    }

    /**
     * Forwards each progress value. Reaching 100 also counts as completion, and whichever of this
     * listener or a COMPLETED status arrives first calls onComplete.
     */
    class DownloadProgressListener implements IDownloadProgressListener {
        ILoadListener loadListener;

        public DownloadProgressListener(ILoadListener loadListener) {
            this.loadListener = loadListener;
        }
        @Override
        public void onDownloadProgressChange(final int progress, final long size) {
            Log.d(TAG, "DownloadProgressListener onDownloadProgressChange, " + progress + "," + size);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadListener.onProgress(progress);
                    if (progress == 100 && !completed) {
                        completed = true;
                        loadListener.onComplete(deviceCode,pkgName);
                    }
                }
            });

        }
    }


    class Downloader implements IDownloader {

        @Override
        public void execDownload(ICheckInfo checkInfo) {

        }

        @Override
        public void setFileChecker(IFileChecker fileChecker) {

        }

        @Override
        public String getDownLoadFilePath() {
            return null;
        }

        @Override
        public void cancel() {
            Log.d(TAG, "Downloader cancel");
        }

        @Override
        public void addDownloadProgressListener(IDownloadProgressListener iDownloadProgressListener) {
            Log.d(TAG, "Downloader addDownloadProgressListener");
        }

        @Override
        public void removeDownloadProgressListener(IDownloadProgressListener iDownloadProgressListener) {
            Log.d(TAG, "Downloader removeDownloadProgressListener");
        }
    }

    class Checker implements IChecker {

        @Override
        public void execCheck() {

        }

        @Override
        public ICheckInfo getCheckInfo() {
            return null;
        }
    }


    /**
     * Receives results from queryDevicePlugin. Calls that come through the OTA listeners arrive on
     * the main thread; the local-bundle completion and the "no plugin" error arrive on the
     * querying thread.
     */
    public interface ILoadListener {
        void onProgress(int progress);
        void onError(String msg);
        void onComplete(String deviceCode,String pkgName);
    }

}
