package app.securityapp.securityapp;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/** Lets time pass and HTTP, socket and AsyncTask answers reach the main looper until a condition holds. */
public final class Waits {
    private Waits() {}

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // the device's clock moves on as the real one does, so delayed messages come due
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
