/*
 * Lets tests wait on app work done by real background threads. Each step runs the main looper's
 * due tasks and then sleeps for real. The looper's clock only moves when idleFor is used.
 */
package com.galralix.ksbm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while background threads of the app do their work. */
public final class MainLooper {
    private MainLooper() {
    }

    /**
     * Idles the main looper until the condition holds; false when it still fails after about the
     * timeout of real time (counted in steps: the app's clock is Robolectric's and stands still).
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // Each step idles, tests the condition, then sleeps 20 ms. For example, a 1000 ms timeout
        // gives up at step 51 (1020 > 1000), after 52 idles, while a 0 timeout still idles twice.
        for (long step = 0;; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (step * 20 > timeoutMillis) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it, and the wait
                // counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the app for about the given real time, its clock moving along with it. */
    public static void run(long millis) {
        // Each 50 ms slice moves the looper clock 50 ms and also sleeps 50 ms, so delayed tasks
        // and threads advance together. For example, 120 ms runs three slices (t = 0, 50, 100),
        // 150 ms in all.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
