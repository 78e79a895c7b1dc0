package com.meizu.health.main.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files bundled in assets, and file names.
 */
public class HFileUtil {

    /** The asset's text (UTF-8), or null when it cannot be read. */
    public static String getStringFromAssets(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The asset parsed as a JSON array, or null. */
    public static JSONArray getJsonFromAssets(Context context, String fileName) {
        String text = getStringFromAssets(context, fileName);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The part of a path or URL after its last '/'. */
    public static String getFileNameFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
