/*
 * One failed job run with its errors, object count, data size and duration.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FailedJobRunInfo {

    private String jobType;

    private String hvType;

    /**
     * Starts empty, so errors can be added without a null check.
     */
    private List<JobRunErrorInfo> jobRunErrors = new ArrayList<>();

    private Integer noOfJobObjects;

    private Double backupDataSizeTotal;

    private Long jobRunDurationInMilliseconds;

    /**
     * The key of the statistics this belongs to: the job type followed by the hypervisor type,
     * as in BACKUPAWS.
     */
    public String generateKey() {
        // A null part concatenates as the text null, as in BACKUPnull.
        return jobType + hvType;
    }
}
