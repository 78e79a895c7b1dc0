package com.meizu.update.filetransfer.retry;

/**
 * Stand-in for the app-update SDK (outside code): up to a number of further tries, all at the backup URL.
 */
public class DownloadRetryTracker implements IRetryTracker {
    private final int maxRetries;
    private int retries;
    private String backupUrl;

    public DownloadRetryTracker(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public void setBackupUrl(String url) {
        backupUrl = url;
    }

    @Override
    public String nextUrl() {
        if (backupUrl == null || retries >= maxRetries) {
            return null;
        }
        retries++;
        return backupUrl;
    }
}
