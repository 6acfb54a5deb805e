/*
 * Runs as a recurring job: each run finds this process by pid among the running processes, reduces
 * its importance to idle or not, and calls the listener only when that differs from the last value
 * seen. mIsIdle is its only state.
 */
package com.quanovel.lib.core.newapi;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Checks the importance of the app's own process every second and tells the listener when the app
 * moves between the foreground and the background.
 */
public class AppStateWatcher extends Job {

	private static final long CHECK_INTERVAL_MS = 1000;

	public interface IStateChangeListener {
		void appStateChanged(boolean isIdle);
	}

	private final Application mApp;
	private final IStateChangeListener mListener;
	/**
	 * Starts false, so a first run in the foreground reports nothing, while a first run in the
	 * background reports true.
	 */
	private boolean mIsIdle;

	public AppStateWatcher(Application app, IStateChangeListener listener) {
		mApp = app;
		mListener = listener;
		setRecurrentInterval(CHECK_INTERVAL_MS);
	}

	@Override
	protected void runJob() {
		ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null list skips this round; the last state is kept until a later run finds the
		// process.
		if (processes == null) {
			return;
		}
		for (RunningAppProcessInfo process : processes) {
			if (process.pid == Process.myPid()) {
				// Anything but IMPORTANCE_FOREGROUND counts as idle, IMPORTANCE_VISIBLE included.
				boolean isIdle = process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				if (isIdle != mIsIdle) {
					mIsIdle = isIdle;
					mListener.appStateChanged(isIdle);
				}
				return;
			}
		}
	}

	@Override
	protected int getJobId() {
		return 3;
	}
}
