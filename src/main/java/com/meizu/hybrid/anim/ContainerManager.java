package com.meizu.hybrid.anim;

import android.app.Fragment;

/**
 * Hosts the pages opened with an animation by AnimForwardUrlHandler.
 */
public interface ContainerManager {

    void startPage(Fragment from, String url, String data);

    void startPageForResult(int requestCode, Fragment from, String url, String data);

    void finishPage(Fragment from, String url, String data);

    void finishModule(boolean success, String data);
}
