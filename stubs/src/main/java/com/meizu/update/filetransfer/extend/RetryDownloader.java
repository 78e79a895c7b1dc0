package com.meizu.update.filetransfer.extend;

import android.content.Context;

import com.meizu.update.filetransfer.Downloader;
import com.meizu.update.filetransfer.retry.IRetryTracker;

import java.io.IOException;

/**
 * Stand-in for the app-update SDK (outside code): runs a download and tries again where the tracker allows.
 */
public class RetryDownloader {
    private final Downloader downloader;
    private final IRetryTracker tracker;
    private volatile boolean canceled;

    public RetryDownloader(Context context, String url, Downloader downloader, IRetryTracker tracker) {
        this.downloader = downloader;
        this.tracker = tracker;
        downloader.setUrl(url);
    }

    public void execDownload(Context context) throws IOException {
        while (true) {
            try {
                downloader.download();
                return;
            } catch (IOException e) {
                String next = canceled ? null : tracker.nextUrl();
                if (next == null) {
                    throw e;
                }
                downloader.setUrl(next);
            }
        }
    }

    public void cancel() {
        canceled = true;
        downloader.cancel();
    }
}
