/*
 * Checked exception with no behavior of its own; the constructors pass a message, a cause or both
 * to Exception.
 */
package com.meizu.hybrid.exception;

public class BridgerNullErrorException extends Exception {

    public BridgerNullErrorException(Throwable cause) {
        super(cause);
    }

    public BridgerNullErrorException(String errorMsg) {
        super(errorMsg);
    }

    public BridgerNullErrorException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

}
