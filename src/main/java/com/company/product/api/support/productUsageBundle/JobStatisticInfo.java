/*
 * Statistics for one jobType and hvType pair: boxed Rps and run counts, successful and failed run
 * lists, and BasicJobInfo records.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobStatisticInfo {

    private String jobType;

    private String hvType;

    private Integer noOfIncrementalRps;

    private Integer noOfFullSyntheticRps;

    private Integer noOfFullActiveRps;

    private Integer noOfSuccessfulJobRuns;

    /**
     * The run counts are set apart from the lists below, so the counts need not match the list
     * sizes.
     */
    private Integer noOfFailedJobRuns;

    private List<SuccessfulJobRunInfo> successfulJobRuns;

    private List<FailedJobRunInfo> failedJobRuns;

    private List<BasicJobInfo> basicJobInfos;

    /**
     * The key of the statistics this belongs to: the job type followed by the hypervisor type,
     * as in BACKUPAWS.
     */
    public String generateKey() {
        // Null parts concatenate as the text null, so an unset hvType gives BACKUPnull.
        return jobType + hvType;
    }
}
