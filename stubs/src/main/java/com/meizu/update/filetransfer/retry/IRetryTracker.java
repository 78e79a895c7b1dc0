package com.meizu.update.filetransfer.retry;

/**
 * Stand-in for the app-update SDK (outside code): decides whether a failed download is tried again, and where.
 */
public interface IRetryTracker {
    void setBackupUrl(String url);

    /** The URL of the next try, or null when no try is left. */
    String nextUrl();
}
