/*
 * File helpers for the H5 update: existence checks, recursive delete, unzipping an asset stream or
 * a zip file into a folder, and merging one folder tree into another. unzipAssertFile and
 * deepCopyAndMergeDirectory catch IOException, print its trace and return false, while unzipFile
 * lets the exception reach its caller. Unzipping and merging both write files through the same 8
 * KB copy loop.
 */
package com.meizu.hybrid.update.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    public static boolean exist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file or a folder with all it holds; true when nothing is left.
     */
    public static boolean deleteDirectory(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The children's results are ignored; the check on this file below shows whether
                // anything survived.
                delete(child);
            }
        }
        // A file that is already gone counts as deleted. A folder whose children could not all be
        // removed stays, so the result is false.
        return file.delete() || !file.exists();
    }

    /**
     * Unpacks a zip read from the stream (an asset) into targetDir and closes the stream.
     */
    public static boolean unzipAssertFile(InputStream in, String targetDir) {
        try {
            unzip(in, targetDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void unzipFile(String zipPath, String targetDir) throws IOException {
        // The stream is closed by unzip's finally block through the ZipInputStream.
        unzip(new FileInputStream(zipPath), targetDir);
    }

    private static void unzip(InputStream in, String targetDir) throws IOException {
        File target = new File(targetDir);
        // The trailing separator stops a sibling such as "/data/targetX" from passing the prefix
        // check for "/data/target".
        String targetPath = target.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(in);
        try {
            // An existing folder is reused without being cleared, so entries overwrite same-named
            // files and other files stay.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("can not create " + targetDir);
            }
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(target, entry.getName());
                // An entry such as "../x" resolves outside the folder and aborts the whole unzip.
                // Files already written remain.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Entries can arrive before their directory entries, so the parent is created
                    // here. If that fails, the copy throws.
                    file.getParentFile().mkdirs();
                    copy(zip, file);
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the stream it wraps.
            zip.close();
        }
    }

    /**
     * Copies srcDir into destDir, replacing files of the same name and keeping the others.
     */
    public static boolean deepCopyAndMergeDirectory(String srcDir, String destDir) {
        try {
            merge(new File(srcDir), new File(destDir));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void merge(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            // Destination folders are created on demand. Files in dest with no counterpart in src
            // are left untouched.
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("can not create " + dest);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    merge(child, new File(dest, child.getName()));
                }
            }
        } else {
            InputStream in = new FileInputStream(src);
            try {
                // FileOutputStream truncates an existing destination file, which is how same-named
                // files get replaced.
                copy(in, dest);
            } finally {
                in.close();
            }
        }
    }

    private static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // On a ZipInputStream, read returns -1 at the end of the current entry, so this loop
            // writes exactly one entry.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
