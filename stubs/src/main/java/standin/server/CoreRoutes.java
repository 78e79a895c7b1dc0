package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend endpoints of the app's start: the user detail (whose sex, birthday, height and weight make
 * the launch config; the initialize page stores them), and the launch ad (its description and its picture, a plain
 * solid image). Each answers from the request and the state it keeps; the detail needs a signed-in token.
 */
public final class CoreRoutes {
    private static final String DETAIL_HOST = "detail-api.example";
    private static final String ADS_HOST = "bbsapi.example";
    private static final String ADS_IMAGES = "/app/img/";

    private static final Map<Integer, Map<String, String>> sDetails = new HashMap<>();
    private static final Map<String, Integer> sAds = new LinkedHashMap<>();
    private static String sCurrentAd;
    private static String sAdLink = "";

    private CoreRoutes() {
    }

    /** Puts up a launch ad: a picture of one colour (RGB) named name, and the page it links to. */
    public static synchronized void publishAd(String name, int rgb, String link) {
        sAds.put(name, rgb);
        sCurrentAd = name;
        sAdLink = link;
    }

    private static synchronized Map<String, String> detail(int uid) {
        return sDetails.computeIfAbsent(uid, new Function<Integer, Map<String, String>>() {
            @Override
            public Map<String, String> apply(Integer k) {
                return new LinkedHashMap<>();
            }
        });
    }

    public static void install(Backend b) {
        b.route(DETAIL_HOST, "/user/detail", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                Integer uid = b.uidOf(r);
                if (uid == null) {
                    return Backend.Response.error(SettingsRoutes.CODE_RELOGIN, "please sign in again");
                }
                return Backend.Response.ok(detailJson(uid));
            }
        });
        // the initialize page sends what the user filled in: sex, birthday, height, weight
        b.route(DETAIL_HOST, "/user/update", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                Integer uid = b.uidOf(r);
                if (uid == null) {
                    return Backend.Response.error(SettingsRoutes.CODE_RELOGIN, "please sign in again");
                }
                synchronized (CoreRoutes.class) {
                    Map<String, String> d = detail(uid);
                    for (String key : new String[]{"sex", "birthday", "height", "weight"}) {
                        String v = r.param(key);
                        if (v != null && !v.isEmpty()) {
                            d.put(key, String.valueOf(Integer.parseInt(v)));
                        }
                    }
                }
                return Backend.Response.ok(detailJson(uid));
            }
        });
        b.route(ADS_HOST, "/app/startpic", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                synchronized (CoreRoutes.class) {
                    if (sCurrentAd == null) {
                        return Backend.Response.ok("{}");
                    }
                    return Backend.Response.ok("{\"img_url\":\"http://" + ADS_HOST + ADS_IMAGES + sCurrentAd
                            + "\",\"img_link\":\"" + sAdLink + "\"}");
                }
            }
        });
        b.route(ADS_HOST, ADS_IMAGES, new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                Integer rgb;
                synchronized (CoreRoutes.class) {
                    rgb = sAds.get(r.path.substring(ADS_IMAGES.length()));
                }
                if (rgb == null) {
                    return Backend.Response.status(404);
                }
                BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(rgb));
                g.fillRect(0, 0, 90, 160);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return new Backend.Response(200, "image/png", out.toByteArray());
            }
        });
    }

    private static synchronized String detailJson(int uid) {
        Map<String, String> d = detail(uid);
        StringBuilder sb = new StringBuilder("{\"uid\":").append(uid)
                .append(",\"sex\":").append(d.getOrDefault("sex", "0"))
                .append(",\"birthday\":").append(d.getOrDefault("birthday", "0"))
                .append(",\"extend_info\":[");
        boolean first = true;
        for (String[] e : new String[][]{{"HEIGHT", "height"}, {"WEIGHT", "weight"}}) {
            if (d.containsKey(e[1])) {
                sb.append(first ? "" : ",").append("{\"code\":\"").append(e[0]).append("\",\"value\":\"")
                        .append(d.get(e[1])).append("\"}");
                first = false;
            }
        }
        return sb.append("]}").toString();
    }
}
