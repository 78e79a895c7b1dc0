/*
 * Static entry points that each build a DefaultUpdateQuiet, start its background update with
 * asyncUpdate and return the instance at once, while checking and downloading continue on another
 * thread. The overloads differ in what the caller supplies: package details with a download path,
 * a custom checker and downloader, or a download progress listener.
 */
package com.meizu.updateapk.impl;

import android.content.Context;

import com.meizu.updateapk.interfaces.IUpdateQuiet;
import com.meizu.updateapk.interfaces.IUpdateQuietListener;
import com.meizu.updateapk.interfaces.check.IChecker;
import com.meizu.updateapk.interfaces.download.IDownloadProgressListener;
import com.meizu.updateapk.interfaces.download.IDownloader;

public class UpdateManagerImpl {

    /**
     * Targets the calling app's own package; if updateQuietListener is null no update starts and
     * the returned object stays idle.
     */
    public static  IUpdateQuiet updateApkQuiet(Context context, IUpdateQuietListener updateQuietListener) {
        DefaultUpdateQuiet quiet = new DefaultUpdateQuiet(context);
        quiet.asyncUpdate(updateQuietListener);
        return quiet;
    }

    public static  IUpdateQuiet updateApkQuiet(Context context, String packageName, String packageVersion, String downloadPath, IUpdateQuietListener updateQuietListener) {
        DefaultUpdateQuiet quiet = new DefaultUpdateQuiet(context, packageName, packageVersion, downloadPath);
        quiet.asyncUpdate(updateQuietListener);
        return quiet;
    }

    /**
     * The progress listener is attached to the downloader before asyncUpdate starts the thread, so
     * it is in place before any download can begin.
     */
    public static  IUpdateQuiet updateApkQuiet(Context context, IUpdateQuietListener updateQuietListener, IDownloadProgressListener listener) {
        DefaultUpdateQuiet quiet = new DefaultUpdateQuiet(context);
        quiet.getDownLoader().addDownloadProgressListener(listener);
        quiet.asyncUpdate(updateQuietListener);
        return quiet;
    }

    public static  IUpdateQuiet updateApkQuiet(Context context, String packageName, String packageVersion, String downloadPath, IUpdateQuietListener updateQuietListener, IDownloadProgressListener listener) {
        DefaultUpdateQuiet quiet = new DefaultUpdateQuiet(context, packageName, packageVersion, downloadPath);
        quiet.getDownLoader().addDownloadProgressListener(listener);
        quiet.asyncUpdate(updateQuietListener);
        return quiet;
    }

    /**
     * The custom checker and downloader must be non-null, or the constructor throws
     * IllegalArgumentException before any thread starts.
     */
    public static IUpdateQuiet updateApkQuiet(Context context, IChecker checker, IDownloader downLoader, String packageName, String packageVersion, String downloadPath, IUpdateQuietListener updateQuietListener) {
        DefaultUpdateQuiet quiet = new DefaultUpdateQuiet(context, checker, downLoader, packageName, packageVersion, downloadPath);
        quiet.asyncUpdate(updateQuietListener);
        return quiet;
    }

    /**
     * Has no effect.
     */
    @Deprecated
    public static void cancel(IUpdateQuiet obj) {

    }

}
