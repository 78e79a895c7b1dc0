/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.meizu.hybrid.exception;

public class QuotedGroupRegexException extends RuntimeException {
    public QuotedGroupRegexException(String errorMsg) {
        super(errorMsg);
    }
}
