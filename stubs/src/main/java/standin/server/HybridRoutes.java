package standin.server;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the H5 update server (hybrid.example): answers a package's update check from the version
 * published to it (its URL and MD5) and serves the published zip.
 */
public final class HybridRoutes {
    private static final String HOST = "hybrid.example";
    private static final String CHECK = "/pubapi/check/archive/";
    private static final String ARCHIVE = "/pubapi/archive/";

    private static final class Published {
        final String version;
        final byte[] zip;
        final String md5;

        Published(String version, byte[] zip, String md5) {
            this.version = version;
            this.zip = zip;
            this.md5 = md5;
        }
    }

    private static final Map<String, Published> sPublished = new HashMap<>();
    private static Map<String, String> sLastCheck = new LinkedHashMap<>();

    /** Publishes a version of an H5 package; its MD5 is the zip's own. */
    public static void publish(int packageId, String version, byte[] zip) {
        publish(packageId, version, zip, md5(zip));
    }

    /** Publishes a version of an H5 package with the MD5 the server announces for it. */
    public static synchronized void publish(int packageId, String version, byte[] zip, String md5) {
        sPublished.put(String.valueOf(packageId), new Published(version, zip, md5));
    }

    public static synchronized void clear() {
        sPublished.clear();
        sLastCheck = new LinkedHashMap<>();
    }

    /** The parameters of the last update check the server answered. */
    public static synchronized Map<String, String> lastCheck() {
        return new LinkedHashMap<>(sLastCheck);
    }

    public static void install(Backend b) {
        b.route(HOST, CHECK, new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                String id = r.path.substring(CHECK.length());
                Published p;
                synchronized (HybridRoutes.class) {
                    sLastCheck = new LinkedHashMap<>(r.params);
                    p = sPublished.get(id);
                }
                boolean force = "1".equals(r.param("force"));
                if (p == null || (!force && compare(p.version, r.param("version")) <= 0)) {
                    return Backend.Response.json("{\"code\":200,\"message\":\"no update\",\"value\":null}");
                }
                return Backend.Response.json("{\"code\":200,\"message\":\"\",\"value\":{\"version\":\"" + p.version
                        + "\",\"url\":\"http://" + HOST + ARCHIVE + id + "/" + p.version + ".zip\",\"md5\":\"" + p.md5 + "\"}}");
            }
        });
        b.route(HOST, ARCHIVE, new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                String[] parts = r.path.substring(ARCHIVE.length()).split("/");
                Published p;
                synchronized (HybridRoutes.class) {
                    p = sPublished.get(parts[0]);
                }
                if (p == null || parts.length < 2 || !parts[1].equals(p.version + ".zip")) {
                    return Backend.Response.status(404);
                }
                return Backend.Response.bytes(p.zip);
            }
        });
    }

    /** Dotted versions compared part by part as numbers; a missing or unreadable version is the oldest. */
    static int compare(String a, String b) {
        String[] x = a == null || a.isEmpty() ? new String[0] : a.split("\\.");
        String[] y = b == null || b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long m = i < x.length ? number(x[i]) : 0;
            long n = i < y.length ? number(y[i]) : 0;
            if (m != n) {
                return Long.compare(m, n);
            }
        }
        return 0;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", d));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
