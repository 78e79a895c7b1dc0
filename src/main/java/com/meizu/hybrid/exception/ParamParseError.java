/*
 * Subtype of HandlerMethodError with no added logic; code catching HandlerMethodError also
 * receives it.
 */
package com.meizu.hybrid.exception;

/**
 * Handler 方法参数异常，方法参数与 js 参数不一致等会抛出该异常
 */
public class ParamParseError extends HandlerMethodError {

    public ParamParseError(Throwable cause) {
        super(cause);
    }

    public ParamParseError(String errorMsg) {
        super(errorMsg);
    }


    public ParamParseError(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }
}
