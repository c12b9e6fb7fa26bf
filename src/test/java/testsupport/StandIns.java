/*
 * A JUnit rule that builds fresh fixtures before each test and stops the server after it, together
 * with a polling helper for asynchronous results. Tests read the public fields directly after
 * before() has run.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.pinpad.Bluetooth;
import standin.pinpad.Pinpad;
import standin.server.BankServer;

/** Starts the bank stand-in and joins the pinpad stand-in to the app for each test. */
public class StandIns extends ExternalResource {
    /**
     * The fields stay null until before() runs.
     */
    public BankServer server;
    public Pinpad pinpad;
    public Application app;

    @Override
    protected void before() throws Exception {
        server = new BankServer(Path.of("stubs/standin/server"));
        // The data path is relative to the working directory. The tests' URLs use these two ports.
        server.start(48080, 58070);
        app = RuntimeEnvironment.getApplication();
        pinpad = new Pinpad();
        // At 300 ms a no-card payment times out quickly. Tests set larger values when they need
        // time.
        pinpad.cardTimeoutMillis = 300;
        // attach needs both the application and the pinpad, so it comes last.
        Bluetooth.attach(app, pinpad);
    }

    @Override
    protected void after() {
        // ExternalResource calls after() even when the test fails, so the ports are freed for the
        // next test.
        server.stop();
    }

    /** Runs the main looper until the condition holds (60 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked before each idle, so an already-true condition returns at once.
        // Each pass runs work posted to the main thread, then sleeps 20 ms to let background work
        // progress.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
