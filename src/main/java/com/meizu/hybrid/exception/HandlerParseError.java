/*
 * Subtype of HandlerMethodError that adds no fields or logic, so any catch of HandlerMethodError
 * also catches it.
 */
package com.meizu.hybrid.exception;

/**
 * 解析 HandlerMethod 异常
 */
public class HandlerParseError extends HandlerMethodError {

    public HandlerParseError(String errorMsg) {
        super(errorMsg);
    }

    public HandlerParseError(Throwable cause) {
        super(cause);
    }

    public HandlerParseError(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }
}
