package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the page APIs a web page reaches through the app (web_tool.requestServer, H5Request): the
 * signed-in user's request comes back in the app's envelope, with what the server read from it (method,
 * path, arguments, uid). Requests need a signed-in token ("iottoken"), else the reply is the re-login code.
 * Also the pages' pictures: /img/RRGGBB.png is a 64x64 picture of that colour.
 */
public final class WebRoutes {

    public static void install(Backend b) {
        b.route("h5-iot.example", "/api/", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                Integer uid = b.uidOf(r);
                if (uid == null) {
                    return Backend.Response.error(SettingsRoutes.CODE_RELOGIN, "token invalid");
                }
                StringBuilder args = new StringBuilder("{");
                for (Map.Entry<String, String> e : r.params.entrySet()) {
                    if (!e.getKey().equals("iottoken")) {
                        args.append(args.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"")
                                .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                    }
                }
                return Backend.Response.ok("{\"uid\":" + uid + ",\"method\":\"" + r.method + "\",\"uri\":\""
                        + r.path.substring(1) + "\",\"arguments\":" + args.append('}') + "}");
            }
        });
        b.route("h5-iot.example", "/img/", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                String name = r.path.substring("/img/".length());
                if (!name.matches("[0-9A-Fa-f]{6}\\.png")) {
                    return Backend.Response.status(404);
                }
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                int rgb = Integer.parseInt(name.substring(0, 6), 16);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        img.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return new Backend.Response(200, "image/png", out.toByteArray());
            }
        });
    }
}
