/*
 * Stand-in for the Small plug-in framework's Bundle (net.jaltador.small): one plug-in as listed in
 * bundle.json or added at run time ({"uri", "pkg"}), with the launcher that handles it.
 */
package net.jaltador.small;

import android.content.Intent;
import android.net.Uri;

import net.jaltador.small.util.BundleParser;

public class Bundle {

    private final String uri;
    private final String packageName;
    private BundleLauncher launcher;
    private BundleParser parser;
    private Intent intent;
    private Uri url;
    private String query;

    Bundle(String uri, String packageName) {
        this.uri = uri;
        this.packageName = packageName;
    }

    /** The bundle's uri as listed (relative to Small's base URI). */
    public String getUri() {
        return uri;
    }

    public String getPackageName() {
        return packageName;
    }

    public BundleParser getParser() {
        return parser;
    }

    void setParser(BundleParser parser) {
        this.parser = parser;
    }

    BundleLauncher getLauncher() {
        return launcher;
    }

    void setLauncher(BundleLauncher launcher) {
        this.launcher = launcher;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /** The full URI the bundle was last opened with, or null. */
    public Uri getURL() {
        return url;
    }

    /** The query of that URI without the '?', or null. */
    public String getQuery() {
        return query;
    }

    void setURL(Uri url) {
        this.url = url;
        this.query = url.getEncodedQuery();
    }

    /** True when {@code path} (a URI relative to the base URI, without query) names this bundle. */
    boolean matches(String path) {
        return uri != null && (path.equals(uri) || path.startsWith(uri + "/"));
    }
}
