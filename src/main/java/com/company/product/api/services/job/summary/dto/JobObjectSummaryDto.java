/*
 * Pairs the source and target MappedItemDto of a job object behind the JobObjectSummary interface.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.summary.JobObjectSummary;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The source and the target of a job object.
 */
@Data
@Accessors(chain = true)
public class JobObjectSummaryDto implements JobObjectSummary {

    /**
     * The MappedItem on each side; either can be null until set.
     */
    private MappedItemDto source;
    private MappedItemDto target;
}
