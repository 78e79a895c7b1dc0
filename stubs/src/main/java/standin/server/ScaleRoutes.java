package standin.server;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;

/**
 * Stand-in for the body-scale SDK's config server (api.scale-config.example, POST
 * /api/android//config/get.d with timeZoneId): the scale's clock in the asked time zone (local
 * seconds since 1970) and the weight range within which the scale counts readings as one
 * (waveRangeWeight, the server's setting).
 */
public final class ScaleRoutes {

    private static final String HOST = "api.scale-config.example";
    private static final float WAVE_RANGE_WEIGHT = 20f;

    private ScaleRoutes() {
    }

    public static void install(Backend b) {
        b.route(HOST, "/api/android/", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                if (!req.path.replaceAll("/+", "/").equals("/api/android/config/get.d")) {
                    return Backend.Response.status(404);
                }
                ZoneId zone;
                try {
                    zone = ZoneId.of(req.param("timeZoneId"));
                } catch (DateTimeException | NullPointerException e) {
                    return Backend.Response.json("{\"code\":400,\"message\":\"bad timeZoneId\"}");
                }
                Instant now = Instant.now();
                long local = now.getEpochSecond() + zone.getRules().getOffset(now).getTotalSeconds();
                return Backend.Response.json("{\"code\":200,\"data\":{\"currentTimestamp\":\"" + local
                        + "\",\"waveRangeWeight\":\"" + WAVE_RANGE_WEIGHT + "\"}}");
            }
        });
    }
}
