/*
 * Lets a job add or remove jobs without depending on JobScheduler itself.
 */
package com.quanovel.lib.core.newapi;

public interface IJobScheduler {

	void addJob(Job job);

	void removeJob(Job job);
}
