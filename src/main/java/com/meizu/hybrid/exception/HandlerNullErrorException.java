/*
 * Checked exception with no behavior of its own; the constructors forward a message, a cause or
 * both to Exception.
 */
package com.meizu.hybrid.exception;

public class HandlerNullErrorException extends Exception {

    public HandlerNullErrorException(Throwable cause) {
        super(cause);
    }

    public HandlerNullErrorException(String errorMsg) {
        super(errorMsg);
    }

    public HandlerNullErrorException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

}
