/*
 * Static entry point that registers the app with a remote host and reports sessions, checkpoints,
 * logs and crashes. takeOff validates the token, builds bundle and device maps, creates the job
 * scheduler, app-state watcher and network jobs, then starts the scheduler with the watcher and
 * registration job. The registration response sets the send flags and, when checkpoints are
 * allowed, schedules the session job and starts a session; a rejected token lands. Events queue on
 * the session job and are flushed only after that response arrives; shared state is static, mostly
 * guarded by the class lock.
 */
package com.quanovel.lib;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import com.quanovel.lib.core.AndroidLogger;
import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.crashes.TFCrashSender;
import com.quanovel.lib.core.networking.NetworkEnvironment;
import com.quanovel.lib.core.networking.TestFlightHost;
import com.quanovel.lib.core.newapi.AppStateWatcher;
import com.quanovel.lib.core.newapi.ConnectionStateWatcher;
import com.quanovel.lib.core.newapi.Job;
import com.quanovel.lib.core.newapi.JobScheduler;
import com.quanovel.lib.core.newapi.RegisterApplicationJob;
import com.quanovel.lib.core.newapi.SessionJob;
import com.quanovel.lib.core.newapi.TermintateJob;
import com.quanovel.lib.events.CheckpointEvent;
import com.quanovel.lib.events.CrashEvent;
import com.quanovel.lib.events.SessionEndEvent;
import com.quanovel.lib.events.SessionEvent;
import com.quanovel.lib.events.SessionStartEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class TestFlight
{
	public static final NetworkEnvironment ENV = NetworkEnvironment.PRODUCTION;
	public static final boolean DEBUG_MODE = false;

	/**
	 * Only its length of 36 and its text in error messages are used.
	 */
	private static final String APP_TOKEN_MASK = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX";

	/**
	 * Synchronized because log is not; this list is handed to every SessionEndEvent built by
	 * endSession and sendCrash.
	 */
	private static final List<SessionEndEvent.EventLogLine> LOGS =
			Collections.synchronizedList(new ArrayList<SessionEndEvent.EventLogLine>());

	private static Application sApp;
	private static String sAppToken;
	private static String sSessionID;

	/**
	 * Volatile because isActive and sendCrash read it without holding the class lock.
	 */
	private static volatile boolean sIsActive;


	private static Map<String, Object> sBundleInfo;
	private static Map<String, Object> sDeviceInfo;
	static JobScheduler sJobDispatcher;
	static AppStateWatcher sAppStateWatcher;
	static SessionJob sSessionJob;
	static RegisterApplicationJob sRegisterJob;

	private static boolean sSendLogs = true;
	static boolean sSendCheckpoints = true;
	private static boolean sSendCrashes = true;
	/**
	 * Milliseconds; the app-state callback ends a session when the app was in the background
	 * longer than this.
	 */
	private static int sSessionTimeout = 30 * 1000;

	/**
	 * Zero until the first move to the background, which lets the callback skip the timeout check
	 * on a first foreground event.
	 */
	private static long sBackgroundingTime;

	/**
	 * Set only by the registration callback; forceEventFlush and the crash flush do nothing until
	 * it is true.
	 */
	static volatile boolean sTokenResponseRecieved;

	/**
	 * Also caps sSendCrashes in the registration callback, so the server response cannot turn
	 * crash sending back on.
	 */
	private static boolean sInitCrashReporting = true;

    static
    {
        // Runs when the class loads, so the logger is in place before any method logs.
        AndroidLogger.setAsLogger(Constants.LOG_TAG);
    }

    /**
     * Call <b>before</b> takeOff to disable TestFlight's crash reporting
     */
	public static void disableCrashReporting()
	{
		// Must precede takeOff because baseInit reads this flag once to decide whether to set up
		// ACRA.
		sInitCrashReporting = false;
        sSendCrashes = false;
    }


	public static boolean isActive()
	{
		return sIsActive;
	}

	public static Application getApp()
	{
		return sApp;
	}

	public static String getAppToken()
	{
		return sAppToken;
	}

	public static Map<String, Object> getBundleInfo()
	{
		return sBundleInfo;
	}

	public static Map<String, Object> getDeviceInfo()
	{
		return sDeviceInfo;
	}

	private static void generateSessionID()
	{
		sSessionID = UUID.randomUUID().toString();
	}

	public static String getSessionID()
	{
		return sSessionID;
	}

	public static boolean sendsLogs()
	{
		return sSendLogs;
	}

	public static boolean sendsCrashes()
	{
		return sSendCrashes;
	}

	public static boolean sendsCheckpoints()
	{
		return sSendCheckpoints;
	}

	/**
	 * Set the timeout duration for sending out sessions.
	 * @param duration the duration in milliseconds
	 */
	public static void setSessionTimeout(int duration)
	{
		// Not checked; with zero, any time at all in the background ends the session on return.
		sSessionTimeout = duration;
	}

	/**
	 * Starts the flight of your app.
	 * @param app Your application
	 * @param appToken Your application token.
	 */
	public static synchronized void takeOff(final Application app, final String appToken)
	{
		// Holding the class lock here makes concurrent takeOff calls initialise only once.
		if (!sIsActive)
		{
			baseInit(app, appToken, TestFlightHost.getHost(ENV,
                    appToken), new TFEndpointCallbacks());
			start();
			Logger.d("TestFlight takeOff complete. Version: " + Constants.VERSION);
		}
		else
		{
            Logger.d("TestFlight has already taken off.");
		}
	}

    static void baseInit(final Application app, final String appToken, String host,
					  TFEndpointCallbacks callbacks)
	{
		// Runs first so an invalid token throws before any static state changes.
		validateAppToken(appToken);
		generateSessionID();

		if (sInitCrashReporting)
		{
            Logger.d("Initializing Crash Reporting.");
			ACRA.init(app);

			ACRA.getErrorReporter().setReportSender(new TFCrashSender());
			// Crash reports are limited to the stack trace and thread details and are sent through
			// TFCrashSender.
			ACRA.getConfig().setCustomReportContent(new ReportField[]{ ReportField.STACK_TRACE, ReportField.THREAD_DETAILS});
		}
		else
		{
            Logger.d("Crash Reporting has not been initialized.");
		}

		// Reset so that no flush happens until the new registration response arrives.
		sTokenResponseRecieved = false;

		sAppToken = appToken;
		sApp = app;
		sBundleInfo = new TreeMap<String, Object>();
		sDeviceInfo = new TreeMap<String, Object>();


        // sBundleInfo is passed by reference to the SessionJob below, so both see the same map.
        BundleInfo.pack(sApp, sAppToken, sBundleInfo);
        DeviceInfo.pack(sApp, sDeviceInfo);

		sJobDispatcher = new JobScheduler();

		sAppStateWatcher = new AppStateWatcher(app, sAppStateChangedCallback);

		sSessionJob = new SessionJob(app, callbacks, host, sBundleInfo);
		sRegisterJob = new RegisterApplicationJob(callbacks, host);

		// Both jobs listen for connectivity changes after the request manager is set up.
		ConnectionStateWatcher.initRquestManager(app);
		ConnectionStateWatcher.addConnectionListener(sSessionJob);
		ConnectionStateWatcher.addConnectionListener(sRegisterJob);
	}

    static void start()
    {
        SessionEvent.setSessionStartEventTimeToNow();
        sJobDispatcher.start();

        // The session job is not added here; the registration callback adds it once checkpoints
        // are allowed.
        sJobDispatcher.addJob(sAppStateWatcher);
        sJobDispatcher.addJob(sRegisterJob);
        sIsActive = true;
    }

    static void stop()
    {
        if (sJobDispatcher != null)
        {
            sJobDispatcher.stop();
        }
        // Cleared so the registration callback can tell that landing already happened.
        sJobDispatcher = null;
        sIsActive = false;
        Logger.d("TestFlight has successfully landed.");
    }

    static void baseDeinit()
    {
        sApp = null;
        sAppToken = null;
        sSessionID = null;

        sSessionJob = null;
        sAppStateWatcher = null;

        sDeviceInfo = null;
        sBundleInfo = null;

        sRegisterJob = null;

        // With these false, sendCrash and passCheckpoint no longer queue events after landing.
        sSendLogs = false;
        sSendCrashes = false;
        sSendCheckpoints = false;
    }

	public static synchronized void land()
	{
		if (sIsActive)
		{
            // Deinit runs first; stop still works because it does not use the fields cleared
            // there.
            baseDeinit();
            stop();
        }
	}

	public static void endSession()
	{
		endSession(System.currentTimeMillis());
	}

	public static synchronized void startSession()
	{
		if (sIsActive)
		{
			sSessionJob.addEvent(new SessionStartEvent(sApp.getApplicationContext()));
		}
		else
		{
            Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
		}
	}

	public static synchronized void endSession(long time)
	{
		if (sIsActive)
		{
			// The ending session is queued and flushed before a new session id and start time are
			// made, so the next start event belongs to the new session.
			sSessionJob.addEvent(new SessionEndEvent(time, LOGS));
			forceEventFlush();
			generateSessionID();
			SessionEvent.setSessionStartEventTimeToNow();
			startSession();
		}
		else
		{
            Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
		}
	}

	/**
	 * Not synchronized, so it can run on a crashing thread without waiting for the class lock.
	 * Once registration has answered, it flushes, queues a terminate job after the urgent session
	 * job and blocks until the scheduler exits; before that, the events only stay queued.
	 */
	public static void sendCrash(long time, String name, String reason)
	{
		if (sSendCrashes)
		{
			if (sIsActive)
			{
                Logger.d("Adding crash event.");
                sSessionJob.addEvent(new SessionEndEvent(time, LOGS));
				sSessionJob.addEvent(new CrashEvent(time, name, reason));
				if (sTokenResponseRecieved)
				{
					forceEventFlush();
					terminateJobDispatcher();
					sJobDispatcher.waitForExit();
				}
			}
			else
			{
                Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
			}
		}
		else
		{
            Logger.w("Crash reporting is disabled or the application has not been registered yet.");
		}
	}

	public static synchronized void passCheckpoint(String name)
	{
		// Silently does nothing when checkpoints are disabled; only the inactive case is logged.
		if (sSendCheckpoints)
		{
			if (sIsActive)
			{
				sSessionJob.addEvent(new CheckpointEvent(name));
			}
			else
			{
                Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
			}
		}
	}

	static synchronized void forceEventFlush()
	{
		// Needs all three conditions; the same warning is logged whichever one fails.
		if (sIsActive && sSendCheckpoints && sTokenResponseRecieved)
		{
			sSessionJob.flushEvents();
			sJobDispatcher.addUrgentJob(sSessionJob);
		}
		else
		{
            Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
		}
	}

	private static void terminateJobDispatcher()
	{
		// Added as an ordinary job, so it runs after the urgent session job queued by
		// forceEventFlush.
		sJobDispatcher.addJob(new TermintateJob(sJobDispatcher));
	}

	static class TFEndpointCallbacks implements SessionJob.INetworkJobListener, RegisterApplicationJob.IRegisterAppJobListener
	{

		public void onSessionsRequestFinished(SessionJob job, SessionEvent[] completedRequest,
											  Map<String, Object> response)
		{

		}

		public void onTokensRequestFinished(Job job, Map<String, Object> response)
		{
			// Same lock as the synchronized static methods, so flag updates cannot interleave with
			// takeOff, land or endSession.
			synchronized (TestFlight.class)
			{
				if (sIsActive)
				{
					sTokenResponseRecieved = true;
					// A missing or false "valid" key counts as rejection; queued events are
					// cleared before landing so none are sent.
					if (!response.containsKey("valid") || !(Boolean)response.get("valid"))
					{
                        Logger.e("Application rejected. Landing...");
                        sSessionJob.clearAllEvents();
                        land();
                    }
					else
					{
						// Each flag is false when its key is missing from the response.
						sSendLogs = response.containsKey("send_logs") && (Boolean)response.get("send_logs");

						sSendCheckpoints = response.containsKey("send_checkpoints")
                                && (Boolean)response.get("send_checkpoints");

						sSendCrashes = sInitCrashReporting &&
                                response.containsKey("send_crashes") &&
                                (Boolean)response.get("send_crashes");

						// The only place the session job is scheduled, so without send_checkpoints
						// no sessions are uploaded.
						if (sSendCheckpoints)
						{
							sJobDispatcher.addJob(sSessionJob);
							startSession();
						}
					}

					// landing above clears the dispatcher
					if (sJobDispatcher != null)
					{
						sJobDispatcher.removeJob(sRegisterJob);
					}
					// Registration is a one-shot job; it is dropped after its first response.
					sRegisterJob = null;
				}
				else
				{
                    Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
				}
			}
		}
	}

	private static AppStateWatcher.IStateChangeListener sAppStateChangedCallback = new AppStateWatcher.IStateChangeListener() {

		@Override
		public void appStateChanged(boolean isIdle)
		{
            Logger.i("App " + (isIdle ? "moved to background" : "came to foreground"));
			if (isIdle)
			{
				sBackgroundingTime = System.currentTimeMillis();
			}
			else
			{
				// Example: backgrounded at 100000 ms, foregrounded at 140000 ms with the 30000 ms
				// default; 40000 exceeds 30000, so the session ends with time 100000, the moment
				// it went to the background.
				if (sBackgroundingTime != 0 && System.currentTimeMillis() - sBackgroundingTime > sSessionTimeout)
				{
					endSession(sBackgroundingTime);
				}
			}
		}

	};

	public static void log(String line)
	{
		// Lines build up until a SessionEndEvent takes the list.
		LOGS.add(new SessionEndEvent.EventLogLine(line));
	}

	private static void validateAppToken(final String appToken)
	{
		if (appToken == null) { throw new NullPointerException("Null App Token"); }
		if (appToken.length() != APP_TOKEN_MASK.length())
		{
            throw new RuntimeException("Invalid App Token \"" + appToken + "\".  App tokens must be 36 characters long"
                    + " including dashes.");
        }

		// App Token Syntax is 8-4-4-4-12 (including dashes) == 36 characters
		final int[] appTokenFieldPositions = { 8, 13, 18, 23, -1 };

		// Lowercased so uppercase hex digits pass the 'a' to 'f' check.
		final char[] chars = appToken.toLowerCase(Locale.US).toCharArray();

		int i = 0;
		// With "12345678-9abc-def0-1234-56789abcdef0", indexes 8, 13, 18 and 23 must be dashes and
		// all others hex digits; the trailing -1 keeps i in range after the fourth dash, since j
		// never equals it.
		for (int j = 0; j < chars.length; j++)
		{
			final char c = chars[j];
			if (j == appTokenFieldPositions[i])
			{
				if (c != '-')
				{
                    throw new RuntimeException("Invalid App Token \"" + appToken + "\". App tokens must be of the format " + APP_TOKEN_MASK);
                }

				i++;
			}
			else if ((c >= '0') && (c <= '9')) { continue; }
			else if ((c >= 'a') && (c <= 'f')) { continue; }
			else
			{
				throw new RuntimeException("Invalid App Token \"" + appToken + "\". Char '" +
						c + "' at index " + j + " is not a valid token.");
			}
		}
	}
}
