package standin.server;

/**
 * Starts the stand-in servers (stubs/) with every area's routes, for the tests and the start command.
 */
public final class StandIns {
    private static boolean sInstalled;

    public static synchronized Backend startAll() {
        Backend backend = Backend.get();
        if (!sInstalled) {
            sInstalled = true;
            // each area's routes, one line an area
            HybridRoutes.install(backend);
            PluginRoutes.install(backend);
            BandRoutes.install(backend);
            UpdateRoutes.install(backend);
            SettingsRoutes.install(backend);
            PayRoutes.install(backend);
            SportRoutes.install(backend);
            PushRoutes.install(backend);
            ScaleRoutes.install(backend);
            WebRoutes.install(backend);
            CoreRoutes.install(backend);
        }
        return backend;
    }
}
