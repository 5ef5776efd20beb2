/*
 * An immutable page of results. total counts every matching job, so it can exceed the size of
 * data, for example 120 against a page of 25.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of the job list, with the number of jobs that match the request in all.
 */
@AllArgsConstructor
@Getter
public class GetJobListResponse {
    private final int total;
    private final List<JobBasicInfoDto> data;
}
