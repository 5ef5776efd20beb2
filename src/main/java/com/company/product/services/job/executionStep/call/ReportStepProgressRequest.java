/*
 * Carries a progress report for one job execution step: its state, start time and percent
 * progress, plus the logical step's run count. Every setter returns this instance so calls can be
 * chained.
 */
package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import org.joda.time.DateTime;

/*
 * To send a report which contains progress, state or other fields that control a JobExecutionStep.
 */
public class ReportStepProgressRequest {
	
	private JobExecutionStep jobExecutionStep; 
	
	/* These fields control the JobExecutionStep */
	private JobExecutionStep.STATE state;
	private DateTime started;
	/**
	 * Boxed so that it can be null; JobExecutionStepDao's update skips a null value and leaves
	 * that column unchanged.
	 */
	private Integer progress;
	
	/* This field contains the logicalStep.runCount attribute */
	private int runCount;

	public JobExecutionStep getJobExecutionStep() { return jobExecutionStep; }
	public ReportStepProgressRequest setJobExecutionStep(JobExecutionStep jobExecutionStep) { this.jobExecutionStep = jobExecutionStep; return this; }

	public JobExecutionStep.STATE getState() { return state;}
	public ReportStepProgressRequest setState(JobExecutionStep.STATE state) { this.state = state;return this; }
	
	public DateTime getStarted() { return started;}
	public ReportStepProgressRequest setStarted(DateTime started) {this.started = started; return this;}
	
	public Integer getProgress() { return progress; }
	public ReportStepProgressRequest setProgress(Integer progress) { this.progress = progress; return this; }
	
	/**
	 * runCount is a primitive int, so it reads as 0 if never set; LogicalStepDao matches the
	 * single-id row on this count.
	 */
	public int getRunCount() { return runCount; }
	public ReportStepProgressRequest setRunCount(int runCount) { this.runCount = runCount; return this; }

}
