package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device plug-in server (api.example): which plug-in a device needs
 * (device/v1/queryDevicePlugin), the quiet updater's check for a package (apk/v1/checkUpdate: an
 * update only when the published version is newer than the one asked) and the plug-in files
 * themselves (device/v1/plugin/<package>.apk). It knows the plug-ins of the three devices, published
 * at 1.1 (the app asks with 1.0 before it has one); a plug-in file is a block of bytes made from its
 * package and version.
 */
public final class PluginRoutes {

    private static final String HOST = "api.example";
    private static final String FILE_PATH = "/device/v1/plugin/";

    /** One device plug-in the server offers. */
    static final class Plugin {
        final int deviceId;
        final String deviceCode;
        final String deviceName;
        final String pkg;
        final String version;
        final byte[] file;

        Plugin(int deviceId, String deviceCode, String deviceName, String pkg, String version) {
            this.deviceId = deviceId;
            this.deviceCode = deviceCode;
            this.deviceName = deviceName;
            this.pkg = pkg;
            this.version = version;
            byte[] seed = (pkg + " " + version + "\n").getBytes(StandardCharsets.UTF_8);
            // Each plug-in file here is 40 KiB of the text "package version" repeated over and
            // over. An Android APK is a zip archive, so this block cannot be opened or installed
            // as a plug-in package; only its length (reported as size by checkUpdate) and its
            // bytes per version are meaningful.
            this.file = new byte[40 * 1024];
            for (int i = 0; i < file.length; i++) {
                file[i] = seed[i % seed.length];
            }
        }
    }

    private static final Map<Integer, Plugin> PLUGINS = new LinkedHashMap<>();

    static {
        add(new Plugin(1, "mband", "手环", "com.meizu.health.app.mband", "1.1"));
        add(new Plugin(2, "fenvatia", "体脂秤", "com.meizu.health.app.fenvatia", "1.1"));
        add(new Plugin(3, "ryfit", "体重秤", "com.meizu.health.app.ryfit", "1.1"));
    }

    private static void add(Plugin p) {
        PLUGINS.put(p.deviceId, p);
    }

    private PluginRoutes() {
    }

    public static void install(Backend b) {
        b.route(HOST, "/device/v1/queryDevicePlugin", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                Plugin p = byDevice(req.param("deviceId"));
                if (p == null) {
                    return Backend.Response.json("{\"code\":\"404\",\"message\":\"no plugin for device "
                            + req.param("deviceId") + "\"}");
                }
                return Backend.Response.json("{\"code\":\"200\",\"data\":{\"deviceId\":" + p.deviceId
                        + ",\"deviceCode\":\"" + p.deviceCode + "\",\"deviceName\":\"" + p.deviceName
                        + "\",\"clientBoot\":\"" + p.pkg + "\",\"newVersion\":\"" + p.version
                        + "\",\"url\":\"" + fileUrl(p) + "\"}}");
            }
        });
        b.route(HOST, "/apk/v1/checkUpdate", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                Plugin p = byPackage(req.param("packageName"));
                if (p == null || compareVersions(p.version, req.param("version")) <= 0) {
                    return Backend.Response.json("{\"code\":\"200\"}");
                }
                return Backend.Response.json("{\"code\":\"200\",\"data\":{\"version\":\"" + p.version
                        + "\",\"url\":\"" + fileUrl(p) + "\",\"size\":" + p.file.length + "}}");
            }
        });
        b.route(HOST, FILE_PATH, new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                String name = req.path.substring(FILE_PATH.length());
                Plugin p = name.endsWith(".apk") ? byPackage(name.substring(0, name.length() - 4)) : null;
                return p == null ? Backend.Response.status(404) : Backend.Response.bytes(p.file);
            }
        });
    }

    private static String fileUrl(Plugin p) {
        return "https://" + HOST + FILE_PATH + p.pkg + ".apk";
    }

    private static Plugin byDevice(String deviceId) {
        try {
            return deviceId == null ? null : PLUGINS.get(Integer.parseInt(deviceId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Plugin byPackage(String pkg) {
        for (Plugin p : PLUGINS.values()) {
            if (p.pkg.equals(pkg)) {
                return p;
            }
        }
        return null;
    }

    /** Dotted versions compared part by part as numbers; a missing or non-numeric part counts 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
