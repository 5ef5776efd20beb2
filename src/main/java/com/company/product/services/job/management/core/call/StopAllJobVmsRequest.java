/*
 * Request to stop a list of jobs, carrying a wait in seconds and a stop reason with its
 * description. It extends the progress-reporting request base typed by Job and has chained Lombok
 * setters.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.core.request.AbstractObjectProgressReportingRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StopAllJobVmsRequest extends AbstractObjectProgressReportingRequest<Job> {
	private List<Job> jobs;
	private int secondsToWait;
	private JobRunTask.STOP_REASON reason;
	private String reasonDescription;
}
