package standin.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the band firmware server (health-service.example), which can't be had: it keeps the firmware
 * published for each device id and answers the band plug-in's version check from it. A published firmware newer
 * than the band's is offered with its download address, which this server also serves.
 */
public final class BandRoutes {
    private static final String HOST = "health-service.example";
    private static final String QUERY = "/device/v1/queryDeviceFirmware";
    private static final String FILES = "/device/v1/firmware/";

    private static final class Firmware {
        final String version;
        final byte[] file;

        Firmware(String version, byte[] file) {
            this.version = version;
            this.file = file;
        }
    }

    private static final Map<String, Firmware> sFirmware = new HashMap<>();

    /** Publishes a firmware for a device id; it replaces the one before. */
    public static synchronized void publish(int deviceId, String version, byte[] file) {
        sFirmware.put(String.valueOf(deviceId), new Firmware(version, file));
    }

    private static synchronized Firmware published(String deviceId) {
        return deviceId == null ? null : sFirmware.get(deviceId);
    }

    public static void install(Backend b) {
        b.route(HOST, QUERY, new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request request) throws Exception {
                String deviceId = request.param("deviceId");
                if (deviceId == null || deviceId.isEmpty()) {
                    return Backend.Response.json("{\"code\":\"400\",\"message\":\"deviceId missing\"}");
                }
                Firmware fw = published(deviceId);
                String current = request.param("firmversion");
                if (fw == null || (current != null && compare(fw.version, current) <= 0)) {
                    return Backend.Response.json("{\"code\":\"200\",\"message\":\"up to date\"}");
                }
                String url = "http://" + HOST + FILES + deviceId + "/" + fw.version;
                return Backend.Response.json("{\"code\":\"200\",\"message\":\"ok\",\"data\":{\"version\":\"" + fw.version
                        + "\",\"downloadUrl\":\"" + url + "\"}}");
            }
        });
        b.route(HOST, FILES, new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request request) throws Exception {
                String[] parts = request.path.substring(FILES.length()).split("/");
                Firmware fw = published(parts[0]);
                if (fw == null || parts.length < 2 || !fw.version.equals(parts[1])) {
                    return Backend.Response.status(404);
                }
                return Backend.Response.bytes(fw.file);
            }
        });
    }

    /** Compares dotted versions number by number ("1.10" is after "1.9"); other text compares as text. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
