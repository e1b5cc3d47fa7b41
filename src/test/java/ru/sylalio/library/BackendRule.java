/*
 * Starts a StubBackend on the fixed port before each test and stops it afterwards. It also offers
 * static helpers that turn the app's asynchronous server callbacks into plain return values by
 * pumping the main looper. answer hands a listener to the caller's request, then waitFor idles the
 * looper in a loop until that listener has been given a body or the ten-second limit fails the
 * test.
 */
package ru.sylalio.library;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import stubbackend.StubBackend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stub backend on the port the app's setting names for one test
 * ({@code @Rule public BackendRule backend = new BackendRule();}), and waits for server answers
 * under Robolectric: they arrive on the main looper, which only runs when the test idles it.
 * Tests that use it run under {@code flock /tmp/backend-port.lock mvn test}.
 */
public class BackendRule extends ExternalResource {

    public static final int PORT = StubBackend.DEFAULT_PORT;
    private static final long TIMEOUT_MS = 10_000;

    /**
     * Null before the test starts and after stop; a test may stop it early, and after() stops it
     * again.
     */
    private StubBackend backend;

    @Override
    protected void before() throws Throwable {
        backend = StubBackend.start(PORT);
    }

    @Override
    protected void after() {
        stop();
    }

    public StubBackend backend() {
        return backend;
    }

    /** Stops the backend early, e.g. to see the app without a server. */
    public void stop() {
        // The null check makes a second stop, from after() following an early stop, do nothing.
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Makes a server call and waits for its answer; a failure fails the test. */
    public static String answer(java.util.function.Consumer<ru.sylalio.library.provider.api.OnServerResponseListener> call) {
        // A one-element array lets the anonymous listener store the body in a local that the
        // waiting loop then reads.
        String[] answer = new String[1];
        call.accept(new ru.sylalio.library.provider.api.OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String message) {
                // Thrown from the callback on the main looper while waitFor idles it, so the error
                // reaches the test through the idle call.
                throw new AssertionError(message);
            }
        });
        // A null body never ends the wait, so it ends in the ten-second failure.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Runs everything posted to the main looper so far, which is where answers are
            // delivered. The condition is checked after each idle, so an answer already queued
            // returns on the first pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("No server answer within " + TIMEOUT_MS + " ms");
            try {
                // A short sleep gives the network threads time to post the next answer without a
                // busy spin.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait ends without failing, leaving the
                // caller to find the condition still false.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
