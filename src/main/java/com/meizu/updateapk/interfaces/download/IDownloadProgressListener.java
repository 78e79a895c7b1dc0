package com.meizu.updateapk.interfaces.download;

public interface IDownloadProgressListener {
    /** progress in percent, size of the whole file in bytes. */
    void onDownloadProgressChange(int progress, long size);
}
