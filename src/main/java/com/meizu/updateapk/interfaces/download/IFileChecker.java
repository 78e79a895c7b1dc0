package com.meizu.updateapk.interfaces.download;

import com.meizu.updateapk.interfaces.check.ICheckInfo;

import java.io.File;

/**
 * Decides whether a downloaded file is the one the check announced.
 */
public interface IFileChecker {
    boolean checkFile(ICheckInfo checkInfo, File file);
}
