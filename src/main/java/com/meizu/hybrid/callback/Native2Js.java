/*
 * Builds a script URL of the form javascript:[domain.]method('callback','arg',...) and loads it
 * into a WebView by posting to the view. A command is set up fluently with from, setMethod and
 * setMethodArgs, or through invokeWeb, which also fills in the callback name and its JSON
 * argument. toString assembles the string and execute posts it. The static execute sends raw
 * script instead and does no quoting.
 */
package com.meizu.hybrid.callback;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;

public class Native2Js {

    private String callback;
    private String methodArg;
    private String methodName;
    private String className;
    private String[] methodArgs;

    private static final String JS_COMMAND_CALLBACK = "invokeWeb";
    private static final String JS_COMMAND_PREFIX = "javascript:";
    private static final String JS_COMMAND_DOMAIN = "FlymeJS";
    public static final String JS_COMMAND_EVENT = "notifyWeb";

    private static final String TAG = Native2Js.class.getSimpleName();

    private Native2Js(String className) {
        this.className = className;
    }

    public static Native2Js from(String className) {
        return new Native2Js(className);
    }

    public Native2Js setMethod(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public Native2Js setMethodArgs(String... methodArgs) {
        this.methodArgs = methodArgs;
        return this;
    }

    /**
     * Prepends only the javascript: prefix and escapes nothing, so jsCmd must already be valid
     * script; post defers loadUrl to the web view's own thread.
     */
    public static void execute(final WebView webView, final String jsCmd) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                String cmd = JS_COMMAND_PREFIX + jsCmd;
                webView.loadUrl(cmd);
            }
        });
    }

    public void execute(final WebView webView) throws IllegalArgumentException {
        Log.d(TAG, "callback = " + toString());
        webView.post(new Runnable() {
            @Override
            public void run() {
                // toString runs again inside the runnable, so the loaded command reflects the
                // field values at run time, not at the earlier log call.
                webView.loadUrl(Native2Js.this.toString());
            }
        });
    }

    /**
     * Sets the callback name and its argument, then runs the command on the web view.
     * Without a class name the command goes to the FlymeJS domain.
     */
    public void invokeWeb(String callback, JsonObject methodArg, final WebView webView) {
        // For example, with no class name, callback cb and argument {"k":1}, the loaded URL is
        // javascript:, then the domain constant, then .invokeWeb('cb','{"k":1}'), since double
        // quotes are not escaped.
        if (TextUtils.isEmpty(className)) {
            this.className = JS_COMMAND_DOMAIN;
        }
        this.callback = callback;
        // A null argument leaves any earlier methodArg on this instance in place.
        if (methodArg != null) {
            this.methodArg = methodArg.toString();
        }
        execute(webView);
    }

    // Escapes a value for use inside a single-quoted JS string literal.
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: it's becomes it\'s. Callers pass only non-empty or non-null values
        // here.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String toString() {
        StringBuilder cmdBuilder = new StringBuilder(JS_COMMAND_PREFIX);
        if (!TextUtils.isEmpty(className)) {
            cmdBuilder.append(className+".");
        }
        // Defaults the method to invokeWeb and writes that default back into the field.
        if (TextUtils.isEmpty(methodName)) {
            methodName = JS_COMMAND_CALLBACK;
        }
        cmdBuilder.append(methodName+"(");

        if (!TextUtils.isEmpty(callback)) {
            cmdBuilder.append("'"+escapeJs(callback)+"'");
        }

        if (!TextUtils.isEmpty(methodArg)) {
            cmdBuilder.append(",'"+escapeJs(methodArg)+"'");
        }

        if (methodArgs != null) {
            for (String arg : methodArgs) {
                // A comma is added unless nothing has been written inside the parentheses yet;
                // after setMethod("m") and setMethodArgs("a", null) the result is
                // javascript:m('a',null), with null left unquoted.
                if (cmdBuilder.charAt(cmdBuilder.length() - 1) != '(') {
                    cmdBuilder.append(",");
                }
                cmdBuilder.append(arg == null ? "null" : "'"+escapeJs(arg)+"'");
            }
        }
        cmdBuilder.append(")");
        return cmdBuilder.toString();
    }
}
