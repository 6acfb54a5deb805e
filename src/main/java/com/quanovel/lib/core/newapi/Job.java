/*
 * Base class for scheduled work: subclasses supply runJob and an id, and the interval held here
 * decides whether the scheduler repeats the job.
 */
package com.quanovel.lib.core.newapi;

/**
 * A unit of work that JobScheduler runs on its thread. A job with a non-zero recurrent interval is
 * run again after that many milliseconds.
 */
public abstract class Job {

	/**
	 * Volatile so that a value set on one thread is seen by another that reads it; zero, the
	 * default, means the job runs once.
	 */
	private volatile long mRecurrentInterval;

	public void run() {
		runJob();
	}

	protected abstract void runJob();

	/**
	 * Used as the message code in JobHandler.
	 */
	protected abstract int getJobId();

	public long getRecurrentInterval() {
		return mRecurrentInterval;
	}

	public void setRecurrentInterval(long recurrentInterval) {
		mRecurrentInterval = recurrentInterval;
	}
}
