package com.meizu.health.main.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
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
 * Bitmap files: save to the app's picture folder or to the gallery, load, shrink, and take a shot of a
 * window. A null bitmap saves nothing and gives a null path.
 */
public class HMediaUtils {

    /** Saves into the app's picture folder; an empty name is replaced by the current time. */
    public static String saveBitmap2SDcard(Bitmap bitmap, String name) {
        return saveBitmap2SDcard(bitmap, HAppCtx.getAppImgPath(), name);
    }

    /** Saves as PNG when the name ends in .png, else as JPEG; returns the file's path. */
    public static String saveBitmap2SDcard(Bitmap bitmap, String dir, String name) {
        if (bitmap == null || TextUtils.isEmpty(dir)) {
            return null;
        }
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(System.currentTimeMillis());
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            HLog.e("saveBitmap2SDcard: cannot create " + dir);
            return null;
        }
        File file = new File(folder, name);
        Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return file.getAbsolutePath();
    }

    /** Adds the picture to the device gallery; returns its content URI, or null. */
    public static String saveBitmap2Gallery(Context context, Bitmap bitmap, String name) {
        if (context == null || bitmap == null) {
            return null;
        }
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, name);
    }

    public static Bitmap getBitmapFromPath(Context context, String path) {
        return LaunchAdsMgr.getBitmapFromPath(context, path);
    }

    /** Scales the bitmap down until its JPEG data fits in maxSizeKb kilobytes. */
    public static Bitmap zoomBitmap(Bitmap bitmap, double maxSizeKb) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        double sizeKb = baos.toByteArray().length / 1024.0;
        if (sizeKb <= maxSizeKb) {
            return bitmap;
        }
        double scale = Math.sqrt(sizeKb / maxSizeKb);
        int width = Math.max(1, (int) (bitmap.getWidth() / scale));
        int height = Math.max(1, (int) (bitmap.getHeight() / scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The activity's whole window drawn into a bitmap. */
    public static Bitmap getWindowShot(Activity activity) {
        if (activity == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
