package com.meizu.updateapk.interfaces;

/**
 * Told of each step of a quiet update, on the update's thread.
 */
public interface IUpdateQuietListener {

    enum Status {
        NONE, CHECKING, DOWNLOADING, COMPLETED, ERROR
    }

    void onStatus(IUpdateQuiet updateQuiet, Status status);
}
