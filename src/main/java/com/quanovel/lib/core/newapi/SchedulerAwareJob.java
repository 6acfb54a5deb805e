/*
 * A job that holds the scheduler it was added to, set by that scheduler, and names itself through
 * toString.
 */
package com.quanovel.lib.core.newapi;

/**
 * A job that knows the scheduler it was added to, so that it can add or remove itself.
 */
public abstract class SchedulerAwareJob extends Job {

	private final String mName;
	/**
	 * Volatile because it is set by the thread that adds the job and may be read from another.
	 */
	private volatile IJobScheduler mScheduler;

	public SchedulerAwareJob(String name) {
		mName = name;
	}

	public IJobScheduler getScheduler() {
		return mScheduler;
	}

	/**
	 * Called by the scheduler the first time the job is added to it.
	 */
	void setScheduler(IJobScheduler scheduler) {
		mScheduler = scheduler;
	}

	@Override
	public String toString() {
		return mName;
	}
}
