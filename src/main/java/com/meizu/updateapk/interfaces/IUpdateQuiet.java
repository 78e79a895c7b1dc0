package com.meizu.updateapk.interfaces;

/**
 * One quiet (no UI) check-and-download of a package, as returned by UpdateManagerImpl.
 */
public interface IUpdateQuiet {
}
