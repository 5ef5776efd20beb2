/*
 * Lists a job's objects, each with the logical steps of its runs, and marks a job that has been
 * removed.
 */
package com.company.product.api.services.job.summary.dto.logicalsteps;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The steps of the current and the last run of each object of a job.
 */
@Data
@Accessors(chain = true)
public class JobLogicalStepInfoDto {

    private Long id;
    private boolean removed;
    private List<JobObjectLogicalStepInfo> objects;
}
