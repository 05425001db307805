package com.solravik.room;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Shadows;

/**
 * Test helpers: the in-process backend and waiting for worker threads that post to the main looper.
 * Time is counted in 20 ms sleeps, since Robolectric fakes System.currentTimeMillis and nanoTime.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void startBackend() {
        backend.BackendServer.start();
    }

    /** Runs the main looper until cond holds; fails after about 10 seconds. */
    static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }

    /** Runs the main looper for about ms milliseconds of real time. */
    static void idleFor(long ms) {
        for (long i = 0; i < ms / 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
