/*
 * Holds the totals of one subgroup, which are added up job by job through chained incrementers.
 * The caller sets jobCount, hasLastRun and status directly.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The jobs of a subgroup: their count, VMs, runs and status.
 */
@Data
@Accessors(chain = true)
public class SubgroupInfoDto {

    private Long id;
    private String name;
    /**
     * Has no incrementer, so it is set as a whole value.
     */
    private int jobCount;
    private int vmCount;
    private int jobRunningCount;
    private boolean hasLastRun;
    private int jobFailedCount;
    private int jobStoppedCount;
    private int jobSkippedCount;
    private GroupInfoDto.STATUS status;

    /**
     * Each incrementer adds the given amount, which may be more than 1, and returns this.
     */
    public SubgroupInfoDto incVmCount(int count) {
        vmCount += count;
        return this;
    }

    public SubgroupInfoDto incJobRunningCount(int count) {
        jobRunningCount += count;
        return this;
    }

    public SubgroupInfoDto incJobFailedCount(int count) {
        jobFailedCount += count;
        return this;
    }

    public SubgroupInfoDto incJobStoppedCount(int count) {
        jobStoppedCount += count;
        return this;
    }

    public SubgroupInfoDto incJobSkippedCount(int count) {
        jobSkippedCount += count;
        return this;
    }
}
