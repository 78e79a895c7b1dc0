/*
 * Registers account and settings routes on the given Backend, keeping their state in static
 * collections that the public helpers (addTag, addCity, setWeather, feedback, stats, threads) also
 * read and fill under the same class lock. Most routes pass through signedIn, which looks up the
 * uid with b.uidOf and answers CODE_RELOGIN when there is none; otherwise it runs the handler
 * while holding the SettingsRoutes class lock. Sign-in, sign-out and the /upload/files/ download
 * skip that check. Sign-in turns any non-empty access_token into a token through b.signIn. An
 * uploaded file is stored under a name built from the uid and the upload count, and the download
 * route serves it by that name. Settings start as two "key_" switches set to "1", and updates keep
 * only "key_" parameters, each parsed as an integer.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend endpoints of the account and settings screens: sign-in (any login), user settings, feedback, picture
 * upload, city list, weather, usage stats, post tags and posts. Each answers from the request and the state it keeps; requests
 * need a signed-in token ("iottoken"), else the reply is the re-login code.
 */
public final class SettingsRoutes {
    /** The code the backend gives a request whose token it does not know. */
    public static final int CODE_RELOGIN = 111026;

    private static final Map<Integer, Map<String, String>> sSettings = new HashMap<>();
    private static final List<Map<String, String>> sFeedback = new ArrayList<>();
    private static final Map<String, byte[]> sUploads = new LinkedHashMap<>();
    private static final List<String> sCities = new ArrayList<>();
    private static final Map<String, String> sWeather = new HashMap<>();
    private static final List<String> sStats = new ArrayList<>();
    private static final List<String> sTags = new ArrayList<>();
    private static final List<Map<String, String>> sThreads = new ArrayList<>();

    /** Adds a tag to those a post may carry. */
    public static synchronized void addTag(int id, String name) {
        sTags.add("{\"tag_id\":" + id + ",\"tag_name\":\"" + name + "\",\"tag_icon\":\"\"}");
    }

    /** The posts created, each with its uid and the fields sent. */
    public static synchronized List<Map<String, String>> threads() {
        return new ArrayList<>(sThreads);
    }

    /** Adds a city to the list the server gives: its id, name, pinyin and index letter. */
    public static synchronized void addCity(String id, String name, String pinyin, String sortKey) {
        sCities.add("{\"city_id\":\"" + id + "\",\"city_name\":\"" + name + "\",\"pinyin\":\"" + pinyin
                + "\",\"sortKey\":\"" + sortKey + "\"}");
    }

    /** Sets the weather report of a city (by area id). */
    public static synchronized void setWeather(int cityid, String city, String weather, int temperature, int pm25) {
        sWeather.put(String.valueOf(cityid), "{\"cityid\":" + cityid + ",\"city\":\"" + city + "\",\"weather\":\""
                + weather + "\",\"temperature\":" + temperature + ",\"pm25\":" + pm25 + "}");
    }

    /** The feedback received, each with its uid, description and images. */
    public static synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(sFeedback);
    }

    /** The stats events received, as "uid:operate_id:tid". */
    public static synchronized List<String> stats() {
        return new ArrayList<>(sStats);
    }

    public static void install(Backend b) {
        // the sign-in stand-in: any access token from the web login is accepted
        b.route("community.example", "/user/login", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                String access = r.param("access_token");
                if (access == null || access.isEmpty()) {
                    return Backend.Response.error(1001, "no access token");
                }
                String token = b.signIn(access);
                return Backend.Response.ok("{\"token\":\"" + token + "\",\"uid\":" + b.uidOfToken(token) + "}");
            }
        });
        b.route("community.example", "/user/loginout", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                String token = r.param("iottoken");
                if (token != null) {
                    b.signOut(token);
                }
                return Backend.Response.ok("{}");
            }
        });
        b.route("api.example", "/user/getusersetting", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        StringBuilder sb = new StringBuilder("{");
                        for (Map.Entry<String, String> e : settings(uid).entrySet()) {
                            sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":").append(e.getValue());
                        }
                        return Backend.Response.ok(sb.append('}').toString());
                    }
                });
            }
        });
        b.route("api.example", "/user/updateUserSetting", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        Map<String, String> set = settings(uid);
                        for (Map.Entry<String, String> e : r.params.entrySet()) {
                            if (e.getKey().startsWith("key_")) {
                                set.put(e.getKey(), String.valueOf(Integer.parseInt(e.getValue())));
                            }
                        }
                        return Backend.Response.ok("{}");
                    }
                });
            }
        });
        b.route("api.example", "/feedback/create", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        Map<String, String> f = new LinkedHashMap<>();
                        f.put("uid", String.valueOf(uid));
                        f.put("description", r.param("description"));
                        f.put("images", r.param("images"));
                        sFeedback.add(f);
                        return Backend.Response.ok("{}");
                    }
                });
            }
        });
        b.route("api.example", "/upload/uploads", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        byte[] file = r.files.get("file");
                        if (file == null) {
                            return Backend.Response.error(400, "no file");
                        }
                        String name = "u" + uid + "_" + (sUploads.size() + 1) + ".img";
                        sUploads.put(name, file);
                        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
                        int w = img == null ? 0 : img.getWidth();
                        int h = img == null ? 0 : img.getHeight();
                        return Backend.Response.ok("{\"url\":\"http://api.example/upload/files/" + name + "\",\"width\":" + w
                                + ",\"height\":" + h + "}");
                    }
                });
            }
        });
        b.route("api.example", "/upload/files/", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                byte[] file;
                synchronized (SettingsRoutes.class) {
                    file = sUploads.get(r.path.substring("/upload/files/".length()));
                }
                return file == null ? Backend.Response.status(404) : Backend.Response.bytes(file);
            }
        });
        b.route("api.example", "/position/cityList", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        return Backend.Response.ok("{\"list\":[" + String.join(",", sCities) + "]}");
                    }
                });
            }
        });
        b.route("service-health.example", "/weather/v1/city", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        String report = sWeather.get(r.param("cityid"));
                        return report == null ? Backend.Response.error(404, "no weather for this city") : Backend.Response.ok(report);
                    }
                });
            }
        });
        b.route("community.example", "/tag/getalltaglist", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        return Backend.Response.ok("[" + String.join(",", sTags) + "]");
                    }
                });
            }
        });
        b.route("community.example", "/thread/create", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        Map<String, String> t = new LinkedHashMap<>(r.params);
                        t.remove("iottoken");
                        t.put("uid", String.valueOf(uid));
                        sThreads.add(t);
                        return Backend.Response.ok("{\"thread_id\":" + sThreads.size() + "}");
                    }
                });
            }
        });
        b.route("stats.example", "/credit/operate", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request r) throws Exception {
                return signedIn(b, r, new UserRoute() {
                    @Override
                    public Backend.Response handle(int uid) throws Exception {
                        sStats.add(uid + ":" + r.param("operate_id") + ":" + r.param("tid"));
                        return Backend.Response.ok("{}");
                    }
                });
            }
        });
    }

    private interface UserRoute {
        Backend.Response handle(int uid) throws Exception;
    }

    private static Backend.Response signedIn(Backend b, Backend.Request r, UserRoute route) throws Exception {
        Integer uid = b.uidOf(r);
        if (uid == null) {
            return Backend.Response.error(CODE_RELOGIN, "token invalid");
        }
        synchronized (SettingsRoutes.class) {
            return route.handle(uid);
        }
    }

    private static Map<String, String> settings(int uid) {
        Map<String, String> set = sSettings.get(uid);
        if (set == null) {
            set = new LinkedHashMap<>();
            set.put("key_switch_push", "1");
            set.put("key_switch_system", "1");
            sSettings.put(uid, set);
        }
        return set;
    }
}
