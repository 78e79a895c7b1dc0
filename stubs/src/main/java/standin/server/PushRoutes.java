package standin.server;

/**
 * Stand-in for the push redirect server (http://push.example/nebula/redirect): the push servers to use (the
 * PushServer stand-in on this machine), the MD5_DAA rule and salt, and the night keep-alive window. Installing
 * the PushServer starts with the first redirect request (or PushServer.get()).
 */
public final class PushRoutes {

    public static void install(Backend backend) {
        backend.route(PushServer.HOST, "/nebula/redirect", new Backend.Route() {
            @Override
            public Backend.Response handle(Backend.Request request) throws Exception {
                return redirect(PushServer.get());
            }
        });
    }

    private static Backend.Response redirect(PushServer server) {
        return Backend.Response.json(
                "{\"hosts\":[{\"ip\":\"" + PushServer.HOST + "\",\"port\":\"" + server.port() + "\"}],"
                        + "\"md5daa\":{\"rule\":\"" + PushServer.DAA_RULE + "\",\"salt\":\"" + server.daaSalt() + "\"},"
                        + "\"keepalive\":{\"night\":false,\"hourOfNight\":23,\"hourOfDay\":7}}");
    }
}
