/*
 * One successful job run: job and hypervisor types, object count, total backup size and run
 * duration. The hand-written setJobRunDuration takes the place of the Lombok setter of that name,
 * since Lombok skips a setter whose name already exists.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SuccessfulJobRunInfo {

    private String jobType;

    private String hvType;

    private Integer noOfJobObjects;

    private Double backupDataSizeTotal;

    private Long jobRunDurationInMilliseconds;

    private Long jobRunDuration;

    /**
     * The key of the statistics this belongs to: the job type followed by the hypervisor type,
     * as in BACKUPAWS.
     */
    public String generateKey() {
        return jobType + hvType;
    }

    /**
     * Sets the run duration from the jobRunDuration column of a query result.
     */
    public SuccessfulJobRunInfo setJobRunDuration(Long jobRunDuration) {
        // The value arriving under jobRunDuration is kept in jobRunDurationInMilliseconds;
        // returning this keeps the chained style.
        this.jobRunDurationInMilliseconds = jobRunDuration;
        return this;
    }
}
