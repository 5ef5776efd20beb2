/*
 * Carries one row of a job list: who the job is, whether it is disabled, its status and priority,
 * and the outcome, date and speed of its last run; Lombok generates chained accessors.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A row of the job list: a job, its state and its last run.
 */
@Data
@Accessors(chain = true)
public class JobBasicInfoDto {

    private Long id;
    private String name;
    private ApiConstants.JOB_TYPE jobType;
    private ApiConstants.HvType hvType;
    private boolean disabled;
    /**
     * JOB_STATUS is the job's overall state, while lastRunStatus uses the finer
     * JOB_LAST_RUN_STATUS, which also has CREATED and SKIPPED.
     */
    private JOB_STATUS jobStatus;
    private Integer jobPriority;
    private JOB_LAST_RUN_STATUS lastRunStatus;
    /**
     * Boxed fields such as this and lastRunSpeed can be null, for example when the job has no last
     * run.
     */
    private DateTime lastRunDate;
    private Long lastRunSpeed;
    /**
     * A Boolean, so null stays distinct from false.
     */
    private Boolean hasAzurePageBlobRepository;

    public enum JOB_STATUS {
        OK,
        FAILED,
        RUNNING,
        STOPPED
    }

    public enum JOB_LAST_RUN_STATUS {
        CREATED,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }
}
