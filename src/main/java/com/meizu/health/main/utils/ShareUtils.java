package com.meizu.health.main.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * Shares a page through the system chooser: as text, or as a picture with the text beside it.
 */
public class ShareUtils {

    public static void shareTextMessage(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(activity, intent, title);
    }

    /** Falls back to text when the picture could not be saved. */
    public static void shareBitmapMessage(Activity activity, String imagePath, String title, String text) {
        if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
            shareTextMessage(activity, title, text);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // a file:// URI may not leave the app (targetSdk >= 24): the picture goes out through the app's FileProvider
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", new File(imagePath)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(activity, intent, title);
    }

    private static void startChooser(Activity activity, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(chooser);
    }
}
