/*
 * Drives a short scripted session through the SDK and prints what ServerStandIn received.
 * ExampleApp takes off on its own when Robolectric creates it; the run waits for the session
 * start, passes two checkpoints, logs a line, ends the session, waits for its end to arrive, lands
 * and dumps the registrations and events.
 */
package com.quanovel.example;

import com.quanovel.lib.FlightTest;
import com.quanovel.lib.TestFlight;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import standin.ServerStandIn;

/**
 * Runs ExampleApp under Robolectric against the server stand-in, then prints what the server
 * recorded. Not part of the test run: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /**
     * One server for the whole class, started once before the test and stopped after it.
     */
    private static final ServerStandIn SERVER = new ServerStandIn();

    @BeforeClass
    public static void startServer() throws Exception {
        // A device's runtime always has a default handler, which ACRA hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        SERVER.register(ExampleApp.APP_TOKEN, true, true, true);
        SERVER.start();
    }

    @AfterClass
    public static void stopServer() {
        SERVER.stop();
    }

    @Test
    public void run() throws Exception {
        // ExampleApp.onCreate has taken off; once registered, the SDK opens a session.
        waitFor("session_start");
        TestFlight.passCheckpoint("opened the first chapter");
        TestFlight.passCheckpoint("reached the last page");
        TestFlight.log("the reader changed the font size");
        TestFlight.endSession();
        // Events reach the server asynchronously, so the run waits for session_end before landing.
        waitFor("session_end");
        TestFlight.land();

        System.out.println("\nThe server recorded:");
        for (Map<String, Object> registration : SERVER.registrations()) {
            System.out.println("registration " + registration);
        }
        for (Map<String, Object> event : SERVER.events()) {
            // These two entries are removed to keep the printout short.
            event.remove("bundle_info");
            event.remove("device_info");
            System.out.println(event);
        }
    }

    private static void waitFor(String eventType) {
        // Polls the server's recorded events through FlightTest.await until one has the given
        // type, and fails after await's timeout.
        FlightTest.await(() -> SERVER.events().stream().anyMatch(e -> eventType.equals(e.get("type"))));
    }
}
