/*
 * Checked exception with no behavior of its own; the constructors forward a message, a cause or
 * both to Exception.
 */
package com.meizu.hybrid.exception;

public class HandlerMatchErrorException extends Exception {

    public HandlerMatchErrorException(Throwable cause) {
        super(cause);
    }

    public HandlerMatchErrorException(String errorMsg) {
        super(errorMsg);
    }

    public HandlerMatchErrorException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

}
