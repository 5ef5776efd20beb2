/*
 * An immutable pair of jobs with getters only. Lombok's constructor takes them in field order: the
 * source first, then the target.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Asks whether the source job can be merged into the target job.
 */
@AllArgsConstructor
@Getter
public class CanMergeJobServiceRequest {
    private final Job sourceJob;
    private final Job targetJob;
}
