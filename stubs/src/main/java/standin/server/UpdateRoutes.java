/*
 * Keeps one published version per package; a check answers exists true only when that versionCode
 * is greater than the sent version, and /update/file/ serves that version's bytes by package name
 * or 404.
 */
package standin.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app-update server (update.example): answers a version check from the versions published to it
 * and serves the published file.
 */
public final class UpdateRoutes {
    private static final class Published {
        final int versionCode;
        final String versionName;
        final byte[] file;

        Published(int versionCode, String versionName, byte[] file) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.file = file;
        }
    }

    private static final Map<String, Published> sPublished = new HashMap<>();

    /** Makes a version of a package available. */
    public static synchronized void publish(String pkg, int versionCode, String versionName, byte[] file) {
        sPublished.put(pkg, new Published(versionCode, versionName, file));
    }

    public static void install(Backend b) {
        b.route("update.example", "/update/check", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                Published p;
                synchronized (UpdateRoutes.class) {
                    p = sPublished.get(r.param("package"));
                }
                int current = Integer.parseInt(r.param("version"));
                if (p == null || p.versionCode <= current) {
                    return Backend.Response.json("{\"exists\":false}");
                }
                return Backend.Response.json("{\"exists\":true,\"versionName\":\"" + p.versionName
                        + "\",\"desc\":\"" + p.versionName + "\",\"url\":\"http://update.example/update/file/"
                        + r.param("package") + "\"}");
            }
        });
        b.route("update.example", "/update/file/", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                Published p;
                synchronized (UpdateRoutes.class) {
                    p = sPublished.get(r.path.substring("/update/file/".length()));
                }
                return p == null ? Backend.Response.status(404) : Backend.Response.bytes(p.file);
            }
        });
    }
}
