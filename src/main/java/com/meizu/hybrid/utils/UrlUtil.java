package com.meizu.hybrid.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class UrlUtil {

    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";
    private static final String FILE_SCHEME = "file://";
    private static final String SESSION_PREFIX = ";";
    /**
     * This is only a prefix test, and "https" is already covered by "http", so a string such as
     * "httpfoo" passes. Null or empty input yields false.
     */
    public static boolean isUrl(String UrlStr) {
        boolean result = false;
        if(!TextUtils.isEmpty(UrlStr)) {
            if(UrlStr.startsWith("http") || UrlStr.startsWith("https") || UrlStr.startsWith("file")) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static String parse2LocalUrl(String url, String urlPrefix) {

        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(urlPrefix)) {
            if(url.contains(HTTP_SCHEME) || url.contains(HTTPS_SCHEME)) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                String path = uri.getPath();
                if(path.contains(SESSION_PREFIX)) {
                    //将session分库去掉;
                    path = path.split(SESSION_PREFIX)[0];
                }
                if(urlPrefix.contains(FILE_SCHEME)) {
                    String basePath = urlPrefix.replaceFirst(FILE_SCHEME, "");
                    String localUrl = basePath + host + path;
                    File file = new File(localUrl);
                    if(!file.exists() || !isWithinBase(basePath, host, file)) {
                        localUrl = null;
                    }
                    return localUrl;
                }

            }
        }
        return null;
    }

    /**
     * When basePath does not end in a separator, for example "/data/off", the host directory
     * becomes "/data/offm.example.com", which is a sibling of the base, so the base is widened to
     * its parent "/data". Any IOException from resolving canonical paths gives false.
     */
    private static boolean isWithinBase(String basePath, String host, File file) {
        try {
            File hostDir = new File(basePath + host);
            File baseDir = new File(basePath).getAbsoluteFile();
            if(!basePath.isEmpty() && !basePath.endsWith("/") && !basePath.endsWith(File.separator)
                    && baseDir.getParentFile() != null) {
                baseDir = baseDir.getParentFile();
            }
            return isInside(baseDir, hostDir) && isInside(hostDir, file);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isInside(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops "/data/off" from counting as a parent of "/data/offline". A
        // path equal to the directory counts as inside.
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(dirPrefix);
    }

}
