/*
 * Declares a handler: a key string, plus a method that takes a Uri.
 */
package com.meizu.hybrid.handler;

import android.net.Uri;

public interface UrlHandler {

    String getHandlerKey();

    void handleUrl(Uri uri);
}
