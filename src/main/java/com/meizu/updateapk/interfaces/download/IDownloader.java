package com.meizu.updateapk.interfaces.download;

import com.meizu.updateapk.interfaces.check.ICheckInfo;

/**
 * Downloads the file a check found; getDownLoadFilePath is null until a download succeeded.
 */
public interface IDownloader {
    void execDownload(ICheckInfo checkInfo);

    void setFileChecker(IFileChecker fileChecker);

    String getDownLoadFilePath();

    void cancel();

    void addDownloadProgressListener(IDownloadProgressListener listener);

    void removeDownloadProgressListener(IDownloadProgressListener listener);
}
