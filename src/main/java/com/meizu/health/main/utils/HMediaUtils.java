package com.meizu.health.main.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.meizu.health.application.HAppCtx;
import com.meizu.health.launch.LaunchAdsMgr;
import com.meizu.health.log.HLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures: saving to the app's folder or the gallery, shrinking, reading, and a shot of the window. A null
 * bitmap saves nothing and gives a null path.
 */
public class HMediaUtils {

    /** Saves into the app's picture folder; an empty name gets one from the time. */
    public static String saveBitmap2SDcard(Bitmap bitmap, String name) {
        return saveBitmap2SDcard(bitmap, HAppCtx.getAppImgPath(), name);
    }

    public static String saveBitmap2SDcard(Bitmap bitmap, String dir, String name) {
        if (bitmap == null || TextUtils.isEmpty(dir)) {
            return null;
        }
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, TextUtils.isEmpty(name) ? "IMG_" + System.currentTimeMillis() + ".jpg" : name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            HLog.e("saveBitmap2SDcard:" + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    HLog.e("saveBitmap2SDcard:" + e.getMessage());
                }
            }
        }
        return file.getAbsolutePath();
    }

    /** Saves into the shared pictures folder and asks the media scanner to add it to the gallery. */
    public static String saveBitmap2Gallery(Context context, Bitmap bitmap, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String path = saveBitmap2SDcard(bitmap, dir.getAbsolutePath(), name);
        if (path != null) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
        return path;
    }

    public static Bitmap getBitmapFromPath(Context context, String path) {
        return LaunchAdsMgr.getBitmapFromPath(context, path);
    }

    /** Scales the picture down until its JPEG is at most maxKb kilobytes. */
    public static Bitmap zoomBitmap(Bitmap bitmap, double maxKb) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        double kb = out.size() / 1024.0;
        if (kb <= maxKb) {
            return bitmap;
        }
        double ratio = Math.sqrt(kb / maxKb);
        int width = Math.max(1, (int) (bitmap.getWidth() / ratio));
        int height = Math.max(1, (int) (bitmap.getHeight() / ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** What the window shows now. */
    public static Bitmap getWindowShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        return shot;
    }
}
