/*
 * Splits a bridge URI into two parts: a handler package, made from the host plus every path
 * segment but the last, and a method name, taken from the last segment.
 */
package com.meizu.hybrid.utils;

import android.net.Uri;

import java.util.List;

/**
 * handler path
 * <p>
 * example: javascript://hybrid.example/settingModulePlugin/popBackExample -> package hybrid.example.settingModulePlugin, method popBackExample
 */
public class HandlerPathHelper {

    private static final String PKG_SPLIT = ".";

    public static String getHandlerPackageFromUri(Uri uri) {
        String host = uri.getHost();
        List<String> pathSegments = uri.getPathSegments();
        StringBuilder hostSb = new StringBuilder(host).append(PKG_SPLIT);
        // Dot-joins all segments except the last after the host; the class example gives
        // "hybrid.example.settingModulePlugin". With one segment or none the loop is skipped and
        // the result ends in a dot, e.g. "hybrid.example.".
        for (int i = 0, pkgSegmentsSize = pathSegments.size() - 1; i < pkgSegmentsSize; i++) {
            hostSb.append(pathSegments.get(i));
            if (i < pkgSegmentsSize - 1) {
                hostSb.append(PKG_SPLIT);
            }
        }
        return hostSb.toString();
    }

    public static String getMehtodNameFromUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        int size = pathSegments.size();
        String methodName = "";
        // Returns the empty string when the URI has no path.
        if (size > 0) {
            methodName = pathSegments.get(size - 1);
        }
        return methodName;
    }

}
