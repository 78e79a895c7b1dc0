package com.meizu.hybrid.handler;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.HandlerMethod;

/**
 * Lets a page ask that the next H5 update check go to the development environment.
 */
public class UserDevPkgHandler extends BaseUrlHandler {

    @Override
    public String getHandlerKey() {
        return Hybrid.USER_DEV_PKG_HANDLER_KEY;
    }

    @HandlerMethod
    public void enableUpdateDebug() {
        UpdateDebugInfo.enableUpdateDebug();
    }

    /**
     * Process-wide: set on the UI thread, read by the update thread.
     */
    public static class UpdateDebugInfo {

        private static boolean sUpdateDebug = false;

        public static synchronized void enableUpdateDebug() {
            sUpdateDebug = true;
        }

        public static synchronized void disableUpdateDebug() {
            sUpdateDebug = false;
        }

        /**
         * Whether the debug environment was asked for; the request is used once.
         */
        public static synchronized boolean checkAndDisableUpdateDebug() {
            boolean debug = sUpdateDebug;
            sUpdateDebug = false;
            return debug;
        }
    }
}
