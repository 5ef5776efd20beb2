/*
 * Result holder of mergeJob. response stays null until it is set, and the two lists hold the
 * shared workloads and the jobs concerned.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The outcome of a merge: its result, a message, and the items or jobs that stop it.
 */
@Data
@Accessors(chain = true)
public class MergeJobResponseDto {

    private MERGE_JOB_RESPONSE response;
    private String message;
    private List<MergeJobSameWorkloadDto> sameWorkloadDtos;
    private List<MergeJobDto> mergeJobDtos;

    public enum MERGE_JOB_RESPONSE {
        SUCCEEDED,
        PENDING,
        FAILED
    }
}
