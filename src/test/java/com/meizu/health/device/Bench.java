package com.meizu.health.device;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.utils.HPerfSet;

import java.lang.reflect.Field;

/** Test bench for the device plug-ins: a fresh database each test and a signed-in user, as the app's start leaves them. */
public class Bench {
    /** Drops the singletons that hold the previous test's database handles. */
    public static void fresh(String... classes) throws Exception {
        for (String name : classes) {
            Field f = Class.forName(name).getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Leaves no database of this test to the next one (their helpers are singletons). */
    public static void close() throws Exception {
        fresh(HealthDataDbHelper.class.getName(), "com.meizu.health.app.mband.BandDbHelper");
    }

    /** A signed-in user with the record tables the app's start creates. */
    public static void signIn(Context context, int uid) throws Exception {
        fresh(HealthDataDbHelper.class.getName());
        HPerfSet.get().init(context);
        HPerfSet.putString("key_ucenter_token", "token-" + uid);
        HPerfSet.putInt("key_ucenter_uid", uid);
        HealthDataDbHelper.getInstance(context).createUserTable(uid);
    }

    /** The services of this class started so far, oldest first (the app's start starts others too). */
    public static java.util.List<Intent> started(Application app, Class<?> service) {
        java.util.List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                out.add(i);
            }
        }
        return out;
    }

    /** The plug-in framework set up as the app's start does (bundles from assets/bundle.json). */
    public static void plugins(Application app) throws Exception {
        final boolean[] done = new boolean[1];
        net.jaltador.small.Small.preSetUp(app);
        net.jaltador.small.Small.setUp(app, () -> done[0] = true);
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done[0] && System.nanoTime() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
