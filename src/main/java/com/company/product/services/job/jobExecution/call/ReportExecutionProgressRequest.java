/*
 * Chained request that carries a running job's latest progress figures for its execution summary;
 * Lombok setters return this, so new
 * ReportExecutionProgressRequest().setJobExecution(e).setProgress(5000) reports half done.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;

import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The progress of a running job, for its execution's summary. A null field leaves its figure as
 * it is.
 */
@Data
@Accessors(chain = true)
public class ReportExecutionProgressRequest {
    private JobExecution jobExecution;
    private Integer plannedJobObjects;
    /**
     * How many steps are in each state; when given, it holds every state.
     */
    private Map<JobExecutionStep.STATE, Integer> states;
    /**
     * 10000 is complete.
     */
    private Integer progress;
    /**
     * Byte counts after and before compression, matching the two same-named figures of
     * JobExecutionSummary.
     */
    private Long dataTransferred;
    private Long dataTransferredUncompressed;
    /**
     * Ids of the transporters used on the source and the target side.
     */
    private Set<Long> usedSourceTransporters;
    private Set<Long> usedTargetTransporters;
}
