package com.meizu.update.component;

import com.meizu.update.UpdateInfo;

/**
 * Stand-in for the app-update SDK (outside code): the result of {@link MzUpdatePlatform#checkUpdate}.
 * Status 0: checked (see {@link UpdateInfo#mExistsUpdate}); 2: the check failed.
 */
public interface CheckListener {
    void onCheckEnd(int status, UpdateInfo info);
}
