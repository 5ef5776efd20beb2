/*
 * Carries a cut-down job state: id, name, current-run state and progress, and the last run's state
 * and VM outcome counts. It reuses JobInfoDto.STATE so both views name states the same way.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The state of a job in short: its current and last run and the VM counts of the last run.
 */
@Data
@Accessors(chain = true)
public class JobShortInfoDto {

    private Long id;
    private String name;
    /**
     * A Boolean here, so null is possible, while JobInfoDto uses a primitive.
     */
    private Boolean enabled;
    private boolean removed;
    private JobInfoDto.STATE crState;
    private Integer crProgress;
    private boolean hasLastRun;
    private JobInfoDto.STATE lrState;
    private int lrVmOk;
    private int lrVmFailed;
    private int lrVmStopped;
    private int lrVmSkipped;
}
