/*
 * Registers four routes on the health-api host, each handled by a private method that first
 * resolves the user with Backend.get().uidOf and answers the re-login code when there is none.
 * addTrace stores a deep copy of the trace with its "sportPoints" moved into a separate per-trace
 * array, and reuses the existing id when the same user already has a trace with that clientId. The
 * trace query keeps traces whose startTime lies within the requested range, sorts them newest
 * first and pages them through page(), as the point query does for one trace's points. Synced
 * records are appended per user, and the public getters return deep copies.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * Stand-in for the backend's sport and health-record endpoints (health-api.example): trace upload, the paged
 * download of a user's traces and of a trace's points, and the health-record sync. It keeps what it is sent, per
 * user (the "iottoken" sign-in); a request without a known token gets the re-login code.
 */
public final class SportRoutes {
    private static final String HOST = "health-api.example";
    private static final int CODE_RELOGIN = 111026;

    /** trace id -> trace (as the app sent it, with the server's id and user), in upload order */
    private static final Map<Integer, JsonObject> sTraces = new LinkedHashMap<>();
    private static final Map<Integer, JsonArray> sPoints = new LinkedHashMap<>();
    private static final Map<Integer, JsonArray> sRecords = new LinkedHashMap<>();
    private static int sNextId = 1;

    public static void install(Backend b) {
        b.route(HOST, "/user/v1/uploadUserTrace", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                return upload(req);
            }
        });
        b.route(HOST, "/user/v1/queryUserTraceByPage", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                return traces(req);
            }
        });
        b.route(HOST, "/user/v1/queryUserTracesDetailByPage", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                return points(req);
            }
        });
        b.route(HOST, "/user/v1/syncHealthRecord", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request req) throws Exception {
                return records(req);
            }
        });
    }

    /** The traces the user has on the server (without points), oldest upload first. */
    public static synchronized List<JsonObject> traces(int uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : sTraces.values()) {
            if (t.get("userId").getAsInt() == uid) {
                out.add(t.deepCopy());
            }
        }
        return out;
    }

    /** The points stored for a trace. */
    public static synchronized JsonArray points(int traceId) {
        JsonArray p = sPoints.get(traceId);
        return p == null ? new JsonArray() : p.deepCopy();
    }

    /** The health records the user has synced, in the order received. */
    public static synchronized JsonArray records(int uid) {
        JsonArray r = sRecords.get(uid);
        return r == null ? new JsonArray() : r.deepCopy();
    }

    /** Stores a trace (the app's SportPath JSON, its points under "sportPoints"), as an upload from any device. */
    public static synchronized int addTrace(int uid, JsonObject trace) {
        JsonObject t = trace.deepCopy();
        JsonElement points = t.remove("sportPoints");
        int id = 0;
        for (JsonObject old : sTraces.values()) {
            if (old.get("userId").getAsInt() == uid && old.get("clientId").getAsString().equals(t.get("clientId").getAsString())) {
                id = old.get("id").getAsInt();
            }
        }
        if (id == 0) {
            id = sNextId++;
        }
        t.addProperty("id", id);
        t.addProperty("traceId", id);
        t.addProperty("userId", uid);
        JsonArray stored = new JsonArray();
        if (points != null && points.isJsonArray()) {
            for (JsonElement e : points.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.remove("id");
                p.addProperty("traceId", id);
                p.addProperty("clientId", t.get("clientId").getAsString());
                stored.add(p);
            }
        }
        sTraces.put(id, t);
        sPoints.put(id, stored);
        return id;
    }

    private static Backend.Response upload(Backend.Request req) {
        Integer uid = Backend.get().uidOf(req);
        if (uid == null) {
            return Backend.Response.error(CODE_RELOGIN, "relogin");
        }
        String trace = req.param("trace");
        if (trace == null) {
            return Backend.Response.error(400, "no trace");
        }
        JsonObject t = new JsonParser().parse(trace).getAsJsonObject();
        if (!t.has("clientId")) {
            return Backend.Response.error(400, "no clientId");
        }
        int id = addTrace(uid, t);
        return Backend.Response.ok("{\"id\":" + id + "}");
    }

    private static Backend.Response traces(Backend.Request req) {
        Integer uid = Backend.get().uidOf(req);
        if (uid == null) {
            return Backend.Response.error(CODE_RELOGIN, "relogin");
        }
        long start = parseLong(req.param("startTime"), 0);
        long end = parseLong(req.param("endTime"), Long.MAX_VALUE);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : traces(uid)) {
            long st = t.has("startTime") ? t.get("startTime").getAsLong() : 0;
            if (st >= start && st <= end) {
                found.add(t);
            }
        }
        found.sort(Comparator.comparingLong(new ToLongFunction<JsonObject>() {
            @Override
            public long applyAsLong(JsonObject t) {
                return t.get("startTime").getAsLong();
            }
        }).reversed());
        return Backend.Response.ok(page(found, req));
    }

    private static Backend.Response points(Backend.Request req) {
        Integer uid = Backend.get().uidOf(req);
        if (uid == null) {
            return Backend.Response.error(CODE_RELOGIN, "relogin");
        }
        int traceId = (int) parseLong(req.param("traceId"), 0);
        List<JsonObject> found = new ArrayList<>();
        synchronized (SportRoutes.class) {
            JsonObject t = sTraces.get(traceId);
            if (t == null || t.get("userId").getAsInt() != uid) {
                return Backend.Response.error(404, "no such trace");
            }
            for (JsonElement e : sPoints.get(traceId)) {
                found.add(e.getAsJsonObject());
            }
        }
        return Backend.Response.ok(page(found, req));
    }

    private static Backend.Response records(Backend.Request req) {
        Integer uid = Backend.get().uidOf(req);
        if (uid == null) {
            return Backend.Response.error(CODE_RELOGIN, "relogin");
        }
        String records = req.param("records");
        if (records == null) {
            return Backend.Response.error(400, "no records");
        }
        JsonArray got = new JsonParser().parse(records).getAsJsonArray();
        synchronized (SportRoutes.class) {
            JsonArray all = sRecords.get(uid);
            if (all == null) {
                all = new JsonArray();
                sRecords.put(uid, all);
            }
            all.addAll(got);
        }
        return Backend.Response.ok("{\"count\":" + got.size() + "}");
    }

    /** {"resultList":[...],"totalCount":n,"pageNo":p,"pageSize":s} for page p (from 1) of size s. */
    private static String page(List<JsonObject> all, Backend.Request req) {
        int pageNo = (int) Math.max(1, parseLong(req.param("pageNo"), 1));
        int pageSize = (int) Math.max(1, parseLong(req.param("pageSize"), 10));
        JsonArray list = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(all.size(), pageNo * pageSize); i++) {
            list.add(all.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("resultList", list);
        page.addProperty("totalCount", all.size());
        page.addProperty("pageNo", pageNo);
        page.addProperty("pageSize", pageSize);
        return page.toString();
    }

    private static long parseLong(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
