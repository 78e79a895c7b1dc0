package com.meizu.update.filetransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the app-update SDK (outside code): downloads a URL to a file, reporting progress in percent.
 */
public class Downloader {

    public interface DownloadProgressLinstener {
        void onDownloadProgressChange(int progress, long speed);
    }

    private String url;
    private final String path;
    private DownloadProgressLinstener listener;
    private volatile boolean canceled;

    /** The last two arguments (a checksum and a header map in the real SDK) may be null here. */
    public Downloader(String url, String path, Object verify, Object headers) {
        this.url = url;
        this.path = path;
    }

    public void addOnDownloadProgressLinstenr(DownloadProgressLinstener l) {
        this.listener = l;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void cancel() {
        canceled = true;
    }

    /** Downloads the whole file; throws on an HTTP error, an I/O error or a cancel. */
    public void download() throws IOException {
        long start = System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("download failed: HTTP " + code);
        }
        long total = conn.getContentLengthLong();
        File out = new File(path);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        InputStream in = conn.getInputStream();
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                if (canceled) {
                    throw new IOException("download canceled");
                }
                os.write(buf, 0, n);
                done += n;
                if (listener != null && total > 0) {
                    long ms = Math.max(1, System.currentTimeMillis() - start);
                    listener.onDownloadProgressChange((int) (done * 100 / total), done * 1000 / ms);
                }
            }
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } finally {
                in.close();
            }
        }
    }
}
