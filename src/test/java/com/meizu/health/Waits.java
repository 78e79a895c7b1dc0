package com.meizu.health;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' one wait for work on other threads (the stand-in servers, the app's workers). */
public final class Waits {
    private Waits() {
    }

    /** Runs the main looper, its clock still, until done holds; fails when it still doesn't after about ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, Duration.ZERO);
    }

    /** The same with the looper's clock moving by step each round, for work the app schedules for later. */
    public static void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
