/*
 * Lets the web page turn LogUtils debug logging on or off.
 */
package com.meizu.hybrid.handler;

import com.meizu.hybrid.controller.Hybrid;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;
import com.meizu.hybrid.utils.LogUtils;

public class DebugUrlHandler extends BaseUrlHandler{

    @Override
    public String getHandlerKey() {
        return Hybrid.DEBUG_HANDLER_KEY;
    }

    @HandlerMethod
    public void toggleDebug(@Parameter("debug") Integer isDebug) {

        // 0 turns logging off and any other number turns it on; a missing debug parameter throws
        // NullPointerException when unboxed.
        if (isDebug == 0) {
            LogUtils.setDebug(false);
        } else {
            LogUtils.setDebug(true);
        }
    }
}
