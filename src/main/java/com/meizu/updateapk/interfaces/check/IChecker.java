package com.meizu.updateapk.interfaces.check;

/**
 * Asks whether there is a version to download; getCheckInfo is null when the check failed.
 */
public interface IChecker {
    void execCheck();

    ICheckInfo getCheckInfo();
}
