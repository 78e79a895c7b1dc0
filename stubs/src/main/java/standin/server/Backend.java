package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend servers (the *.example hosts the code names). It listens on this machine,
 * HTTP on port 80 and HTTPS on 443 with the keystore the build makes; the JVM property jdk.net.hosts.file points
 * those host names at 127.0.0.1 (stubs/hosts). Each area installs its routes; a route answers from the request
 * and the state it keeps. Ports can be moved with -Dstandin.http.port / -Dstandin.https.port.
 */
public final class Backend {

    /** One endpoint. */
    public interface Route {
        Response handle(Request request) throws Exception;
    }

    /** A request as a route sees it: query and form parameters merged into {@link #params}. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, List<String>> headers;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** The file parts of a multipart/form-data body, by part name. */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final byte[] body;

        Request(String method, String host, String path, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer. */
    public static final class Response {
        public final int code;
        public final String type;
        public final byte[] body;

        public Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** The app's envelope: {"code":200,"message":"","data":<data>}; data is JSON text. */
        public static Response ok(String data) {
            return json("{\"code\":200,\"message\":\"\",\"data\":" + data + "}");
        }

        /** The envelope of a refused request, with the server's own code. */
        public static Response error(int code, String message) {
            return json("{\"code\":" + code + ",\"message\":\"" + message + "\",\"data\":null}");
        }

        public static Response bytes(byte[] body) {
            return new Response(200, "application/octet-stream", body);
        }

        public static Response status(int code) {
            return new Response(code, "text/plain", new byte[0]);
        }
    }

    private static final class Entry {
        final String host;
        final String prefix;
        final Route route;

        Entry(String host, String prefix, Route route) {
            this.host = host;
            this.prefix = prefix;
            this.route = route;
        }
    }

    private static Backend sInstance;
    private final Map<String, Integer> tokens = new LinkedHashMap<>();
    private final List<Entry> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final List<String> secureLog = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    /** The running backend, started on first use. */
    public static synchronized Backend get() {
        if (sInstance == null) {
            Backend b = new Backend();
            try {
                b.start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend could not start", e);
            }
            sInstance = b;
        }
        return sInstance;
    }

    /** Serves {@code host} (or "*" for any) requests whose path starts with {@code prefix}; the longest prefix wins. */
    public synchronized Backend route(String host, String prefix, Route route) {
        for (int i = 0; i < routes.size(); i++) {
            Entry e = routes.get(i);
            if (e.host.equals(host) && e.prefix.equals(prefix)) {
                routes.set(i, new Entry(host, prefix, route));
                return this;
            }
        }
        routes.add(new Entry(host, prefix, route));
        return this;
    }

    /**
     * The sign-in stand-in's sessions: a token for the account (any login is accepted), one uid an account.
     * Other routes find the user of a request with {@link #uidOf(Request)} (the app sends the token as "iottoken").
     */
    public synchronized String signIn(String account) {
        int uid = 10000 + Math.abs(account.hashCode() % 90000);
        String token = "tk" + uid + "-" + Long.toHexString(System.nanoTime());
        tokens.put(token, uid);
        return token;
    }

    /** Ends a session. */
    public synchronized void signOut(String token) {
        tokens.remove(token);
    }

    /** The uid of the request's token, or null when it has none or it is not (or no longer) valid. */
    public synchronized Integer uidOf(Request request) {
        return uidOfToken(request.param("iottoken"));
    }

    /** The uid of a token, or null. */
    public synchronized Integer uidOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** "METHOD host/path" of each request served so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    /** The entries of {@link #requests()} that came over HTTPS. */
    public synchronized List<String> secureRequests() {
        return new ArrayList<>(secureLog);
    }

    private synchronized Entry match(String host, String path) {
        Entry best = null;
        for (Entry e : routes) {
            if ((e.host.equals(host) || e.host.equals("*")) && path.startsWith(e.prefix)
                    && (best == null || e.prefix.length() > best.prefix.length()
                        || (e.prefix.length() == best.prefix.length() && best.host.equals("*")))) {
                best = e;
            }
        }
        return best;
    }

    private void start() throws Exception {
        int httpPort = Integer.getInteger("standin.http.port", 80);
        int httpsPort = Integer.getInteger("standin.https.port", 443);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null) {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(store);
            try {
                ks.load(in, pass);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            });
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Response resp;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            byte[] body = readAll(ex.getRequestBody());
            Request req = new Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath(),
                    ex.getRequestHeaders(), body);
            parse(ex.getRequestURI().getRawQuery(), req.params);
            String type = req.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(req.bodyText(), req.params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
            }
            synchronized (this) {
                log.add(req.method + " " + host + req.path);
                if (ex instanceof HttpsExchange) {
                    secureLog.add(req.method + " " + host + req.path);
                }
            }
            Entry e = match(host, req.path);
            resp = e == null ? Response.status(404) : e.route.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Response.status(500);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
        if (resp.body.length > 0) {
            OutputStream out = ex.getResponseBody();
            try {
                out.write(resp.body);
            } finally {
                out.close();
            }
        }
        ex.close();
    }

    static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Request into) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                into.files.put(name.group(1), bytes);
            } else {
                into.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
