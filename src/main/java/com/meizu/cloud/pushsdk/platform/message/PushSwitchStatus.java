/*
 * Carries a result code and message as plain strings, both null until set. Nothing here checks or
 * interprets them.
 */
package com.meizu.cloud.pushsdk.platform.message;

/**
 * A push platform call's result: its code and message.
 */
public class PushSwitchStatus {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Fields that were never set print as "null".
        return "PushSwitchStatus{code=" + code + ", message=" + message + "}";
    }
}
