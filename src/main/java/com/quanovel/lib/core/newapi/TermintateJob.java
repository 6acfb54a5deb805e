/*
 * A job whose run calls stop on the scheduler it was built with.
 */
package com.quanovel.lib.core.newapi;

/**
 * Stops its scheduler once the jobs queued before it have run.
 */
public class TermintateJob extends Job {

	private final JobScheduler mScheduler;

	public TermintateJob(JobScheduler scheduler) {
		mScheduler = scheduler;
	}

	@Override
	protected void runJob() {
		// Runs on the job thread, so stop posts behind whatever was queued after this job.
		mScheduler.stop();
	}

	@Override
	protected int getJobId() {
		return 4;
	}
}
