/*
 * Checks crash reporting end to end through ACRA: an uncaught exception on a new thread must reach
 * the server as a crash event and still reach the default handler, and with reporting disabled
 * only the handler sees it. The method names set the order, so the disabling test runs last.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanovel.lib.events.SessionEvent;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * ACRA starts once per process, so crash reporting is disabled only in the last test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrashTest extends FlightTest {

    @Test
    public void a_uncaughtExceptionReachesServerAsCrash() throws Exception {
        takeOff(TOKEN);
        // The crashing thread is kept so its name can be looked for in the reason.
        Thread crashing = crash();

        await(() -> !events(SessionEvent.TYPE_CRASH).isEmpty());
        Map<String, Object> crash = events(SessionEvent.TYPE_CRASH).get(0);
        assertEquals("java.lang.IllegalStateException: boom", crash.get("name"));
        assertTrue(((String) crash.get("reason")).contains("at com.quanovel.lib.CrashTest"));
        // The name appears because TFCrashSender appends the thread details after the stack trace.
        assertTrue(((String) crash.get("reason")).contains(crashing.getName()));
        // ACRA then hands the crash on to the platform's handler.
        assertEquals("boom", UNCAUGHT.poll(20, TimeUnit.SECONDS).getMessage());
    }

    @Test
    public void b_disabledCrashReportingKeepsCrashesOut() throws Exception {
        // Called before takeOff, so this run starts with reporting off.
        TestFlight.disableCrashReporting();
        takeOff(TOKEN);
        crash();

        assertEquals("boom", UNCAUGHT.poll(20, TimeUnit.SECONDS).getMessage());
        TestFlight.endSession();
        // Waits for the session end before checking, giving a crash event sent earlier time to
        // arrive.
        await(() -> !events(SessionEvent.TYPE_SESSION_END).isEmpty());
        assertTrue(events(SessionEvent.TYPE_CRASH).isEmpty());
    }

    private static Thread crash() {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crashing app thread");
        thread.start();
        return thread;
    }
}
