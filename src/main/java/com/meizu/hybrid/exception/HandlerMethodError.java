/*
 * Checked exception for resolving or invoking handler methods; HandlerParseError and
 * ParamParseError extend it, so one catch covers them.
 */
package com.meizu.hybrid.exception;

public class HandlerMethodError extends Exception {

    public HandlerMethodError(Throwable cause) {
        super(cause);
    }

    public HandlerMethodError(String errorMsg) {
        super(errorMsg);
    }

    public HandlerMethodError(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

}
