package com.meizu.update.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.meizu.update.UpdateInfo;
import com.meizu.update.filetransfer.Downloader;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the app-update SDK (outside code). checkUpdate asks the update server (the stand-in backend's
 * update.example, see standin.server.UpdateRoutes) whether a newer version of this package exists;
 * displayUpdateInfo shows it and, when the user agrees, downloads it to the app's cache.
 */
public class MzUpdatePlatform {
    static final String CHECK_URL = "http://update.example/update/check";
    public static final int STATUS_CHECKED = 0;
    public static final int STATUS_FAILED = 2;

    public static void checkUpdate(final Context context, final CheckListener listener, int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = new UpdateInfo();
                int status;
                try {
                    PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    URL url = new URL(CHECK_URL + "?package=" + URLEncoder.encode(pkg.packageName, "UTF-8")
                            + "&version=" + pkg.versionCode);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    InputStream in = conn.getInputStream();
                    try {
                        JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
                        info.mExistsUpdate = json.optBoolean("exists");
                        info.mVersionName = json.optString("versionName");
                        info.mUpdateUrl = json.optString("url");
                        info.mVersionDesc = json.optString("desc");
                    } finally {
                        in.close();
                    }
                    status = STATUS_CHECKED;
                } catch (Exception e) {
                    status = STATUS_FAILED;
                }
                listener.onCheckEnd(status, info);
            }
        }, "update-check").start();
    }

    public static void displayUpdateInfo(final Activity activity, final UpdateInfo info) {
        new AlertDialog.Builder(activity)
                .setTitle(info.mVersionName)
                .setMessage(info.mVersionDesc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String path = new File(activity.getCacheDir(), "update.apk").getPath();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new Downloader(info.mUpdateUrl, path, null, null).download();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, "update-download").start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
