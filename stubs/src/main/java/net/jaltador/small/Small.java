/*
 * Stand-in for the Small plug-in framework (net.jaltador.small.Small): the bundle registry the app
 * sets up at start (assets/bundle.json), adds downloaded bundles to, opens by URI and asks for
 * objects of a bundle. Here every plug-in's classes are on the host's class path, so loading a
 * bundle registers it with its launcher instead of loading a dex.
 */
package net.jaltador.small;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Small {

    private static final String TAG = "Small";
    private static final String BUNDLE_MANIFEST = "bundle.json";
    private static final String PREFS_UPGRADE = "small.app-upgrade";

    public interface OnCompleteListener {
        void onComplete();
    }

    private static Application sContext;
    private static String sBaseUri = "";
    private static final List<BundleLauncher> sLaunchers = new ArrayList<BundleLauncher>();
    private static final Map<String, Bundle> sBundles = new ConcurrentHashMap<String, Bundle>();

    private Small() {
    }

    public static void setBaseUri(String baseUri) {
        sBaseUri = baseUri == null ? "" : baseUri;
    }

    public static Context getContext() {
        return sContext;
    }

    /** Keeps the application and registers the launchers; the application's bundles start empty. */
    public static void preSetUp(Application context) {
        sContext = context;
        sBundles.clear();
        synchronized (sLaunchers) {
            if (sLaunchers.isEmpty()) {
                sLaunchers.add(new ApkBundleLauncher());
            }
        }
    }

    /**
     * Reads the bundle list from assets/bundle.json on a worker thread, loads each bundle, lets the
     * launchers finish their setup and then calls the listener on the main thread. A missing list
     * leaves the registry empty and still completes.
     */
    public static void setUp(Context context, final OnCompleteListener listener) {
        if (sContext == null) {
            throw new IllegalStateException("Please call Small.preSetUp in your application first");
        }
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray bundles = readBundleList(appContext);
                for (int i = 0; bundles != null && i < bundles.length(); i++) {
                    JSONObject entry = bundles.optJSONObject(i);
                    if (entry != null) {
                        loadBundle(entry);
                    }
                }
                for (BundleLauncher launcher : launchers()) {
                    launcher.postSetUp();
                }
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                }
            }
        }, "small-setup").start();
    }

    private static JSONArray readBundleList(Context context) {
        try {
            InputStream in = context.getAssets().open(BUNDLE_MANIFEST);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new JSONObject(out.toString("UTF-8")).optJSONArray("bundles");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "No " + BUNDLE_MANIFEST + " in assets");
        } catch (JSONException e) {
            Log.e(TAG, "Bad " + BUNDLE_MANIFEST, e);
        }
        return null;
    }

    private static List<BundleLauncher> launchers() {
        synchronized (sLaunchers) {
            return new ArrayList<BundleLauncher>(sLaunchers);
        }
    }

    /** Registers the bundle of an entry {"uri", "pkg"} with the first launcher that takes it. */
    private static Bundle loadBundle(JSONObject entry) {
        String pkg = entry.optString("pkg", null);
        if (pkg == null) {
            return null;
        }
        Bundle bundle = new Bundle(entry.optString("uri", null), pkg);
        for (BundleLauncher launcher : launchers()) {
            if (launcher.preloadBundle(bundle)) {
                bundle.setLauncher(launcher);
                break;
            }
        }
        sBundles.put(pkg, bundle);
        return bundle;
    }

    /** Adds a bundle at run time (an entry as in bundle.json) and lets its launcher take it in. */
    public static void addBundle(JSONObject entry) {
        String pkg = entry.optString("pkg", null);
        if (pkg != null && sBundles.containsKey(pkg)) {
            setBundleUpgraded(pkg, true);
        }
        Bundle bundle = loadBundle(entry);
        if (bundle != null && bundle.getLauncher() != null) {
            bundle.getLauncher().postSetUp(pkg);
        }
    }

    public static Bundle getBundle(String pkg) {
        return pkg == null ? null : sBundles.get(pkg);
    }

    /** The full URI (base URI + bundle uri) that opens the bundle of a package, or null. */
    public static Uri findBundleUri(String pkg) {
        Bundle bundle = getBundle(pkg);
        if (bundle == null || bundle.getUri() == null) {
            return null;
        }
        return Uri.parse(sBaseUri + bundle.getUri());
    }

    /** Launches the bundle whose uri matches; false when none does. */
    public static boolean openUri(Uri uri, Context context) {
        String url = uri.toString();
        if (!url.startsWith(sBaseUri)) {
            return false;
        }
        String path = url.substring(sBaseUri.length());
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        for (Bundle bundle : sBundles.values()) {
            if (bundle.matches(path) && bundle.getLauncher() != null) {
                bundle.setURL(uri);
                bundle.getLauncher().launchBundle(bundle, context);
                return true;
            }
        }
        Log.e(TAG, "No bundle for " + uri);
        return false;
    }

    /** An object of a class of the bundle of {@code pkg}, built by the bundle's launcher; null when it can't. */
    public static <T> T createExplicitObject(String pkg, String className, Context context) {
        Bundle bundle = getBundle(pkg);
        if (bundle == null || bundle.getLauncher() == null) {
            Log.e(TAG, "No bundle for " + pkg);
            return null;
        }
        return bundle.getLauncher().<T>createExplicitObject(bundle, context, className);
    }

    public static boolean getBundleUpgraded(String pkg) {
        return prefs().getBoolean(pkg, false);
    }

    public static void setBundleUpgraded(String pkg, boolean upgraded) {
        prefs().edit().putBoolean(pkg, upgraded).apply();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS_UPGRADE, Context.MODE_PRIVATE);
    }
}
