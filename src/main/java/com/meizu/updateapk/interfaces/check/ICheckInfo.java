package com.meizu.updateapk.interfaces.check;

/**
 * The server's answer to an update check.
 */
public interface ICheckInfo {
    boolean isExistsUpdate();

    String getVersion();

    String getDownloadUrl();

    /** Size of the file in bytes, 0 when unknown. */
    long getSize();
}
