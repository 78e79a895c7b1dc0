/*
 * Runs a one-shot update of an app package: a checker asks whether a newer version exists and, if
 * so, a downloader fetches it using the check result. The constructors use either an injected or a
 * default checker and downloader. After that, syncUpdate runs the flow on the caller's thread,
 * while asyncUpdate runs it on a new thread and reports each stage to a listener. Both paths share
 * the status field and are synchronized on the instance, so runs on one object go one after
 * another; a run ends in COMPLETED only when the downloader reports a file path, otherwise in
 * ERROR.
 */
package com.meizu.updateapk.impl;

import android.content.Context;

import com.meizu.updateapk.impl.check.DefaultChecker;
import com.meizu.updateapk.impl.download.DefaultDownLoader;
import com.meizu.updateapk.interfaces.IUpdateQuiet;
import com.meizu.updateapk.interfaces.IUpdateQuietListener;
import com.meizu.updateapk.interfaces.IUpdateQuietListener.Status;
import com.meizu.updateapk.interfaces.check.ICheckInfo;
import com.meizu.updateapk.interfaces.check.IChecker;
import com.meizu.updateapk.interfaces.download.IDownloader;
import com.meizu.updateapk.util.Loger;
import com.meizu.updateapk.util.Utility;

public class DefaultUpdateQuiet implements IUpdateQuiet {
    private IChecker checker;
    private IDownloader downLoader;
    /**
     * Stage of the latest run; starts at NONE and is left at COMPLETED or ERROR when a run returns
     * normally, which lets the next run proceed.
     */
    private Status status;
    private String packageName;
    private String packageVersion;

    /**
     * Uses the context's own package name and the version string Utility derives for it, so the
     * update targets the running app; the downloader uses its default location.
     */
    public DefaultUpdateQuiet(Context context) {
        this.status = Status.NONE;
        if(context == null) {
            throw new IllegalArgumentException("all argument cant be null");
        }
        packageName = context.getPackageName();
        packageVersion = Utility.getSubmitAppVersionString(context, packageName);

        this.checker = new DefaultChecker(context, packageName, packageVersion, 5L);
        this.downLoader = new DefaultDownLoader(context);
    }

    /**
     * The given checker and downloader are used as they are; packageName and packageVersion are
     * only stored here, and downloadPath is used only when building a default downloader below.
     */
    public DefaultUpdateQuiet(Context context, IChecker checker, IDownloader downLoader, String packageName, String packageVersion, String downloadPath) {
        this.status = Status.NONE;
        if(context == null || checker == null || downLoader == null ) {
            throw new IllegalArgumentException("context checker downLoader argument cant be null");
        }
        this.checker = checker;
        this.downLoader = downLoader;
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        if(this.checker == null) {
            if(packageName != null) {
                this.checker = new DefaultChecker(context, packageName, packageVersion, 5L);
            } else {
                this.checker = new DefaultChecker(context, 5L);
            }
        }
        if(this.downLoader == null) {
            if(downloadPath != null) {
                this.downLoader = new DefaultDownLoader(context, downloadPath);
            } else {
                this.downLoader = new DefaultDownLoader(context);
            }
        }
    }

    /**
     * A null packageName makes the checker fall back to its context-only form, and packageVersion
     * is then stored but not passed to the checker; a null downLoadPath gives the downloader its
     * default location.
     */
    public DefaultUpdateQuiet(Context context, String packageName, String packageVersion, String downLoadPath) {
        this.status = Status.NONE;
        if(context == null) {
            throw new IllegalArgumentException("context argument cant be null");
        }
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        if(packageName != null) {
            this.checker = new DefaultChecker(context, packageName, packageVersion, 5L);
        } else {
            this.checker = new DefaultChecker(context, 5L);
        }
        if(downLoadPath != null) {
            this.downLoader = new DefaultDownLoader(context, downLoadPath);
        } else {
            this.downLoader = new DefaultDownLoader(context);
        }
    }

    /**
     * Blocks the calling thread for the whole check and download; returns true only for a
     * COMPLETED run, and false both on failure and when a run is marked as in progress.
     */
    public boolean syncUpdate() {
        Loger.d("UpdateSlience execute syncUpdate.");
        return doUpdate();
    }

    /**
     * With a null listener nothing runs and no thread is started; each non-null call starts its
     * own thread, and results arrive only through listener callbacks invoked on that thread.
     */
    public void asyncUpdate(final IUpdateQuietListener listener) {
        Loger.d("UpdateSlience execute asyncUpdate.");
        if(listener != null) {
            new Thread(new Runnable() {
                public void run() {
                    doUpdate(listener);
                }
            }).start();
        }
    }

    /**
     * The listener sees CHECKING, then DOWNLOADING if the check found an update, then a final
     * COMPLETED or ERROR. For example, a check that reports an update followed by a download with
     * a null file path gives CHECKING, DOWNLOADING, ERROR.
     */
    private synchronized void doUpdate(IUpdateQuietListener listener) {
        if(this.status != Status.CHECKING && this.status != Status.DOWNLOADING) {//Skip if already checking or downloading
            this.status = Status.CHECKING;
            listener.onStatus(this, Status.CHECKING);
            this.checker.execCheck();
            // execCheck must run before getCheckInfo, which reads the result it produced; a null
            // result is treated the same as no update.
            ICheckInfo checkInfo = this.checker.getCheckInfo();
            if(checkInfo != null && checkInfo.isExistsUpdate()) {
                this.status = Status.DOWNLOADING;
                listener.onStatus(this, Status.DOWNLOADING);
                this.downLoader.execDownload(checkInfo);
                // Success is judged only by the downloader returning a non-null file path after
                // execDownload.
                String downLoadFile = this.downLoader.getDownLoadFilePath();
                if(downLoadFile != null) {
                    this.status = Status.COMPLETED;
                    listener.onStatus(this, Status.COMPLETED);
                    return;
                }
            }
            this.status = Status.ERROR;
            listener.onStatus(this, Status.ERROR);
        } else {
            // A busy instance reports ERROR to this listener without changing status, so the run
            // already marked in progress keeps its stage.
            listener.onStatus(this, Status.ERROR);
        }
    }

    /**
     * Same stage sequence as the listener version but without callbacks; status ends at ERROR both
     * when no update exists and when the download yields no path.
     */
    private synchronized boolean doUpdate() {
        boolean result = false;
        if(this.status != Status.CHECKING && this.status != Status.DOWNLOADING) {//Skip if already checking or downloading
            this.status = Status.CHECKING;
            this.checker.execCheck();
            ICheckInfo checkInfo = this.checker.getCheckInfo();
            if(checkInfo != null && checkInfo.isExistsUpdate()) {
                this.status = Status.DOWNLOADING;
                this.downLoader.execDownload(checkInfo);
                String downLoadFile = this.downLoader.getDownLoadFilePath();
                if(downLoadFile != null) {
                    this.status = Status.COMPLETED;
                    result = true;
                }
            }
            if(!result) {
                this.status = Status.ERROR;
            }
        }
        return result;
    }

    public IDownloader getDownLoader() {
        return this.downLoader;
    }

    public IChecker getChecker() {
        return this.checker;
    }
}
