/*
 * Holds a method name and its JSON parameters for a call; getStrParams returns the parameters as
 * JSON text, or an empty string when none were given.
 */
package com.meizu.hybrid.method;

import com.google.gson.JsonObject;

public class InvokeMethodInfo {
    private String mMethodName;
    private JsonObject mParams;

    public InvokeMethodInfo(String methodName, JsonObject params) {
        this.mMethodName = methodName;
        this.mParams = params;
    }

    public String getMethodName() {
        return mMethodName;
    }

    public String getStrParams() {
        return parseJsonToStr();
    }

    private String parseJsonToStr() {
        if (mParams != null) {
            return mParams.toString();
        }
        return "";
    }
}
