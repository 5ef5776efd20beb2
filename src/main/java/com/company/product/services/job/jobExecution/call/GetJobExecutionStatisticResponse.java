/*
 * Wraps a list of job execution statistic entries; Lombok adds an all-fields constructor, getters,
 * and setters that return this for chaining.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class GetJobExecutionStatisticResponse {

    private List<JobExecutionInfo> executionInfo;
}
