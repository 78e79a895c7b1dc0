/*
 * Stand-in for the Small plug-in framework's BundleLauncher (net.jaltador.small): the steps a
 * launcher takes a bundle through. Subclasses (the host's ApkBundleLauncher) fill in the steps that
 * load code and build the launch intent.
 */
package net.jaltador.small;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;

public abstract class BundleLauncher {

    private static final String TAG = "BundleLauncher";

    /** Whether this launcher handles the bundle; it may prepare the bundle on the way. */
    public boolean preloadBundle(Bundle bundle) {
        return false;
    }

    /** Load the bundle's code. Nothing to load at this level. */
    public void loadBundle(Bundle bundle) {
    }

    /** Called after every bundle of the setup is loaded. Nothing to merge at this level. */
    public void postSetUp() {
    }

    /** Called after one bundle was added at run time. Nothing to merge at this level. */
    public void postSetUp(String pkg) {
    }

    /** Prepare the launch (the bundle's intent). Subclasses build the intent. */
    public void prelaunchBundle(Bundle bundle) {
    }

    /** Start the bundle's intent from the given context. */
    public void launchBundle(Bundle bundle, Context context) {
        Intent intent = bundle.getIntent();
        if (intent == null) {
            Log.e(TAG, "No launch intent for bundle " + bundle.getPackageName());
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Build an object of a class of the bundle through its (Context) constructor; null when it can't. */
    @SuppressWarnings("unchecked")
    public <T> T createExplicitObject(Bundle bundle, Context context, String className) {
        try {
            Constructor<?> con = Class.forName(className).getConstructor(Context.class);
            return (T) con.newInstance(context);
        } catch (Exception e) {
            Log.e(TAG, "Could not create " + className + " of " + bundle.getPackageName(), e);
            return null;
        }
    }
}
