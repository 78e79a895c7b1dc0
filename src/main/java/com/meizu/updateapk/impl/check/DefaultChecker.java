/*
 * Makes one blocking HTTP GET per execCheck, with the package name and version URL-encoded as
 * query parameters. The JSON reply is parsed into a CheckInfo that getCheckInfo returns. Each call
 * resets the result to null first, so getCheckInfo is read after execCheck returns, and a failed
 * check never leaves an older answer behind. Exceptions are logged, not thrown.
 */
package com.meizu.updateapk.impl.check;

import android.content.Context;

import com.meizu.updateapk.interfaces.check.ICheckInfo;
import com.meizu.updateapk.interfaces.check.IChecker;
import com.meizu.updateapk.util.Loger;
import com.meizu.updateapk.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the update server whether a package has a version to download. The answer is
 * {"code":"200","data":{"version","url","size"}}; no data means no update. Any other
 * code or a failed request leaves getCheckInfo null.
 */
public class DefaultChecker implements IChecker {
    private static final String CHECK_URL = "https://api.example/apk/v1/checkUpdate";

    private final String packageName;
    private final String packageVersion;
    private final int timeoutMs;
    private ICheckInfo checkInfo;

    /** Checks the calling app itself; timeout in seconds. */
    public DefaultChecker(Context context, long timeout) {
        // The installed version name is reported, or "0" when the package is not installed.
        this(context, context.getPackageName(),
                Utility.getSubmitAppVersionString(context, context.getPackageName()), timeout);
    }

    public DefaultChecker(Context context, String packageName, String packageVersion, long timeout) {
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        // Converts seconds to milliseconds: a timeout of 15 gives 15000 ms, used as both the
        // connect timeout and the read timeout.
        this.timeoutMs = (int) (timeout * 1000);
    }

    @Override
    public void execCheck() {
        checkInfo = null;
        HttpURLConnection conn = null;
        try {
            String url = CHECK_URL + "?packageName=" + URLEncoder.encode(packageName, "UTF-8")
                    + "&version=" + URLEncoder.encode(packageVersion == null ? "" : packageVersion, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // getResponseCode sends the request. Any status other than 200 returns with checkInfo
            // still null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Loger.e("check " + packageName + ": http " + conn.getResponseCode());
                return;
            }
            JSONObject result = new JSONObject(readText(conn.getInputStream()));
            // The body's own code must also be "200". optString turns a numeric 200 into "200",
            // and a missing code gives "", which fails.
            if (!"200".equals(result.optString("code"))) {
                Loger.e("check " + packageName + ": " + result);
                return;
            }
            JSONObject data = result.optJSONObject("data");
            // A missing data object means no update, with size 0. A data object lacking a field
            // yields "" or 0 through optString and optLong.
            checkInfo = data == null ? new CheckInfo(false, null, null, 0)
                    : new CheckInfo(true, data.optString("version"), data.optString("url"), data.optLong("size"));
            Loger.d("check " + packageName + " " + packageVersion + ": " + result);
        } catch (Exception e) {
            Loger.e("check " + packageName + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public ICheckInfo getCheckInfo() {
        return checkInfo;
    }

    private static String readText(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Collects every byte before decoding, so a multi-byte UTF-8 character split across
            // two reads is still decoded correctly.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static class CheckInfo implements ICheckInfo {
        private final boolean existsUpdate;
        private final String version;
        private final String downloadUrl;
        private final long size;

        CheckInfo(boolean existsUpdate, String version, String downloadUrl, long size) {
            this.existsUpdate = existsUpdate;
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.size = size;
        }

        public boolean isExistsUpdate() {
            return existsUpdate;
        }

        public String getVersion() {
            return version;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public long getSize() {
            return size;
        }
    }
}
