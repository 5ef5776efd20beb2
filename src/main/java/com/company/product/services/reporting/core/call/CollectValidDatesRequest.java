/*
 * Query for the days that have job runs, built with chained setters; every field is null until it
 * is set.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Asks for the days on which jobs ran, for the date pickers of the reports: of one job or group
 * (vid) or of all, between start and finish, with executions in the given states and of the given
 * job types (none given: every type).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectValidDatesRequest {

    private String vid;
    private DateTime start;
    private DateTime finish;
    /**
     * A separate zone, while start and finish carry their own zones as Joda DateTimes.
     */
    private DateTimeZone clientZone;
    private List<JobExecution.STATE> executionState;
    private List<Job.TYPE> supportJobs;
}
