/*
 * Result holder of changeBulkJobsDestination, normally made through two factories that set success
 * and failedJobs together.
 */
package com.company.product.api.services.job.management.dto;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether every job was moved, and the vids of the jobs that failed.
 */
@Data
@Accessors(chain = true)
public class ChangeBulkJobsDestinationResponseDto {

    private boolean success;
    private List<String> failedJobs;

    /**
     * Uses Collections.emptyList, so failedJobs is never null here but cannot be changed; adding
     * to it throws UnsupportedOperationException.
     */
    public static ChangeBulkJobsDestinationResponseDto success() {
        return new ChangeBulkJobsDestinationResponseDto().setSuccess(true).setFailedJobs(Collections.emptyList());
    }

    /**
     * Stores the caller's list as given, with success false, so a null list stays null.
     */
    public static ChangeBulkJobsDestinationResponseDto failed(List<String> failedJobs) {
        return new ChangeBulkJobsDestinationResponseDto().setSuccess(false).setFailedJobs(failedJobs);
    }
}
