/*
 * Links one job object's id to its step lists for the current run (cr) and the last run (lr).
 */
package com.company.product.api.services.job.summary.dto.logicalsteps;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The steps of the current and the last run of a job object.
 */
@Data
@Accessors(chain = true)
public class JobObjectLogicalStepInfo {

    private Long id;
    /**
     * Either list can be null, for example when there is no such run.
     */
    private List<LogicalStepDto> crLogicalSteps;
    private List<LogicalStepDto> lrLogicalSteps;
}
