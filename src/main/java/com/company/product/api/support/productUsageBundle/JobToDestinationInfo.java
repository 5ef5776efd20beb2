/*
 * Counts backup and backup copy jobs by destination, held by JobInfo; every count is boxed, so one
 * left unset is null rather than 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobToDestinationInfo {

    private Integer noOfBackupToAmazonS3Jobs;

    private Integer noOfBackupToWasabiJobs;

    private Integer noOfBackupToAzureJobs;

    private Integer noOfBackupToBackblazeJobs;

    private Integer noOfBackupToS3CompatibleJobs;

    private Integer noOfBackupToDeduplicationJobs;

    /**
     * Copy counts mirror those above, except that deduplication has only a backup count and tape
     * only a copy count.
     */
    private Integer noOfBackupCopyToAmazonS3Jobs;

    private Integer noOfBackupCopyToWasabiJobs;

    private Integer noOfBackupCopyToAzureJobs;

    private Integer noOfBackupCopyToBackblazeJobs;

    private Integer noOfBackupCopyToS3CompatibleJobs;

    private Integer noOfBackupCopyToTapeJobs;
}
