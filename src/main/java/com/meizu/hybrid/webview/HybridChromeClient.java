/*
 * A WebChromeClient that overrides nothing, so it keeps all default behaviour.
 */
package com.meizu.hybrid.webview;

import android.webkit.WebChromeClient;

public class HybridChromeClient extends WebChromeClient {
}
