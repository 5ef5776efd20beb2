/*
 * Request holder for changeBulkJobsDestination. keepOldBackups is a primitive, so it stays false
 * unless a caller sets it.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Moves the objects of several jobs to one destination; keepOldBackups keeps what the old
 * targets hold.
 */
@Data
@Accessors(chain = true)
public class ChangeBulkJobsDestinationRequestDto {

    private Long[] jobIds;
    private String destinationVid;
    private boolean keepOldBackups;
}
