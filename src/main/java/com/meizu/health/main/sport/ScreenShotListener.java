package com.meizu.health.main.sport;

/**
 * Told where a sport page's screenshot was saved.
 */
public interface ScreenShotListener {
    void onResult(String savedPath);
}
