/*
 * Streams the URL from the check result over HTTP into a sibling .tmp file. If the download is not
 * canceled and the optional IFileChecker accepts the file, a rename replaces the destination with
 * it. Listeners hear each change of the whole percent below 100, and hear 100 only after the
 * rename. cancel sets a volatile flag that the copy loop tests before each read, so another thread
 * can call it. Errors are logged and leave getDownLoadFilePath null.
 */
package com.meizu.updateapk.impl.download;

import android.content.Context;

import com.meizu.updateapk.interfaces.check.ICheckInfo;
import com.meizu.updateapk.interfaces.download.IDownloadProgressListener;
import com.meizu.updateapk.interfaces.download.IDownloader;
import com.meizu.updateapk.interfaces.download.IFileChecker;
import com.meizu.updateapk.util.Loger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads the checked file to the path given (or the app's cache), reporting progress in
 * percent. The file goes to a temporary name first; only when it is complete (and passes the file
 * checker, when one is set) is it moved to the path, and then 100 is reported and
 * getDownLoadFilePath returns the path.
 */
public class DefaultDownLoader implements IDownloader {
    private final String downloadPath;
    /**
     * Copy-on-write, so listeners can be added or removed on other threads while notifyProgress
     * iterates over them.
     */
    private final List<IDownloadProgressListener> listeners = new CopyOnWriteArrayList<IDownloadProgressListener>();
    private IFileChecker fileChecker;
    private volatile boolean canceled;
    private String downLoadFilePath;

    public DefaultDownLoader(Context context) {
        this(context, new File(context.getCacheDir(), "update.apk").getPath());
    }

    public DefaultDownLoader(Context context, String downloadPath) {
        this.downloadPath = downloadPath;
    }

    @Override
    public void execDownload(ICheckInfo checkInfo) {
        // Cleared first, so a failed or canceled run never returns the path from an earlier run.
        downLoadFilePath = null;
        canceled = false;
        File dest = new File(downloadPath);
        File temp = new File(downloadPath + ".tmp");
        HttpURLConnection conn = null;
        try {
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            conn = (HttpURLConnection) new URL(checkInfo.getDownloadUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Loger.e("download " + checkInfo.getDownloadUrl() + ": http " + conn.getResponseCode());
                return;
            }
            // The response's Content-Length is preferred. When the server sends none, the method
            // gets -1 and the size from the check is used instead. If both are 0, progress stays
            // at 0.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : checkInfo.getSize();
            long done = 0;
            int reported = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                byte[] buf = new byte[8192];
                int n;
                // cancel is checked before each read, so a cancel during a blocking read takes
                // effect only once that read returns.
                while (!canceled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Integer division: 1,010,000 of 2,000,000 bytes gives 50.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only changes are sent, so reads that leave the percent unchanged notify no
                    // one. 100 is held back for success, even when an undersized total from the
                    // check pushes the count to 100 or more.
                    if (percent != reported && percent < 100) {
                        reported = percent;
                        notifyProgress(percent, total);
                    }
                }
            } finally {
                // Both streams are closed before the file checker reads the temp file and before
                // the rename.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            if (canceled) {
                Loger.d("download canceled: " + checkInfo.getDownloadUrl());
                return;
            }
            if (fileChecker != null && !fileChecker.checkFile(checkInfo, temp)) {
                Loger.e("download " + checkInfo.getDownloadUrl() + ": file check failed");
                return;
            }
            // How renameTo treats an existing target depends on the platform, so the old file is
            // removed first.
            if (dest.exists()) {
                dest.delete();
            }
            if (!temp.renameTo(dest)) {
                Loger.e("download: can't move file to " + dest);
                return;
            }
            downLoadFilePath = dest.getPath();
            notifyProgress(100, total);
        } catch (Exception e) {
            Loger.e("download " + checkInfo.getDownloadUrl() + " failed: " + e);
        } finally {
            // After a successful rename the temp file no longer exists; on any other exit the
            // partial file is removed here.
            temp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void notifyProgress(int percent, long total) {
        for (IDownloadProgressListener listener : listeners) {
            listener.onDownloadProgressChange(percent, total);
        }
    }

    @Override
    public void setFileChecker(IFileChecker fileChecker) {
        this.fileChecker = fileChecker;
    }

    @Override
    public String getDownLoadFilePath() {
        return downLoadFilePath;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void addDownloadProgressListener(IDownloadProgressListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeDownloadProgressListener(IDownloadProgressListener listener) {
        listeners.remove(listener);
    }
}
