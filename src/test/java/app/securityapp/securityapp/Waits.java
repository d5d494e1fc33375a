package app.securityapp.securityapp;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

    /** Holds the AsyncTasks the app starts from now on, as a slow network would, until they are released. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held tasks' background work, whose answers then wait for the main looper; later tasks run at once again. */
    public static void release(List<Runnable> held) {
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join(15000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
