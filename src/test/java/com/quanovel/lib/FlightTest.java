/*
 * Base for SDK tests: before each test it registers TOKEN with a new ServerStandIn and starts it,
 * and after each it lands and stops it. takeOff records the job scheduler each take-off creates so
 * that land can wait for all of their threads; await, advanceClock and events let tests wait on
 * the job thread and look at what the server received.
 */
package com.quanovel.lib;

import static org.junit.Assert.fail;

import android.app.Application;

import com.quanovel.lib.core.newapi.JobScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/**
 * Runs each test against a fresh server stand-in, with TOKEN registered, and lands afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlightTest {

    public static final String TOKEN = "0d5e1a2b-3c4d-4e5f-8a9b-0c1d2e3f4a5b";
    /**
     * Not registered by startServer, which registers only TOKEN.
     */
    public static final String UNKNOWN_TOKEN = "ffffffff-0000-4000-8000-000000000000";

    /**
     * What reaches the process's default handler, which a device's runtime always has.
     */
    protected static final BlockingQueue<Throwable> UNCAUGHT = new LinkedBlockingQueue<Throwable>();

    static {
        // Installed once, when the class loads; every uncaught throwable from any thread is queued
        // here for tests to poll.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> UNCAUGHT.add(e));
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    protected final ServerStandIn mServer = new ServerStandIn();
    protected Application mApp;
    private final List<JobScheduler> mDispatchers = new ArrayList<JobScheduler>();

    @Before
    public void startServer() throws Exception {
        mServer.register(TOKEN, true, true, true);
        mServer.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void landAndStopServer() {
        // Lands first, so the job threads have ended before the server goes away.
        land();
        mServer.stop();
    }

    /**
     * Takes off and returns once the registration reply has been applied.
     */
    protected void takeOff(String token) {
        TestFlight.takeOff(mApp, token);
        // Read right after takeOff, so this is the scheduler that call has just set.
        mDispatchers.add(TestFlight.sJobDispatcher);
        // Seeing the flag is not enough: the empty synchronized block after it waits until the
        // thread applying the reply leaves the TestFlight.class lock, and makes that thread's
        // writes visible here.
        await(() -> TestFlight.sTokenResponseRecieved);
        // The reply is applied under this lock.
        synchronized (TestFlight.class) {
        }
    }

    /**
     * Lands and waits for the job threads to end, so that no job of a test runs into the next.
     */
    protected void land() {
        TestFlight.land();
        for (JobScheduler dispatcher : mDispatchers) {
            dispatcher.waitForExit();
        }
    }

    public static void await(BooleanSupplier condition) {
        // Polls every 50 ms for up to 20 s of wall-clock time; a condition that is already true
        // returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves Robolectric's clock, which the job thread's delayed jobs wait on, and lets them run.
     */
    protected static void advanceClock(int seconds) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // 500 ms of real time is the only grace the job thread gets to run what became due.
        Thread.sleep(500);
    }

    /**
     * Keeps the server's order; a type never sent gives an empty list.
     */
    protected List<Map<String, Object>> events(String type) {
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> event : mServer.events()) {
            if (type.equals(event.get("type"))) {
                events.add(event);
            }
        }
        return events;
    }
}
