/*
 * Counts jobs by the options they have enabled, held by JobInfo; every field is an Integer, so an
 * unset count stays null, and unboxing a null one throws NullPointerException.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobWithEnabledOptionInfo {

    /**
     * The first ten counts split by job kind, so one option can appear under backup, replication,
     * backup copy and FlashBoot names.
     */
    private Integer noOfBackupJobsEnabledBackupFromStorageSnapshot;

    private Integer noOfBackupJobsEnabledImmutability;

    private Integer noOfBackupCopyJobsEnabledImmutability;

    private Integer noOfRecoveryJobsEnabledMalwareDetection;

    private Integer noOfBackupJobsEnabledAppAware;

    private Integer noOfReplicationJobsEnabledAppAware;

    private Integer noOfBackupJobsEnabledVmVerification;

    private Integer noOfReplicationJobsEnabledVmVerification;

    private Integer noOfBackupCopyJobsEnabledVmVerification;

    private Integer noOfFlashBootJobsEnabledVmVerification;

    private Integer noOfBackupJobsEnabledNetworkEncryption;

    private Integer noOfReplicationJobsEnabledNetworkEncryption;

    /**
     * From here on, several options pair a job count with a count of machines or VMs in those
     * jobs, and the two are set separately.
     */
    private Integer noOfJobsEnabledNativeChangeTracking;

    private Integer noOfMachinesInJobsEnabledNativeChangeTracking;

    private Integer noOfJobsEnabledLogTruncation;

    private Integer noOfVmsInJobsEnabledLogTruncation;

    private Integer noOfJobsEnabledExcludeSwapFilesAndPartitions;

    private Integer noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions;

    private Integer noOfJobsEnabledExcludeUnusedBlocks;

    private Integer noOfMachinesInJobsEnabledExcludeUnusedBlocks;

    /**
     * The last four counts have no machine counterpart.
     */
    private Integer noOfJobsRunSan;

    private Integer noOfJobsRunHotAdd;

    private Integer noOfJobsEnabledBandwidthThrottling;

    private Integer noOfJobsEnabledNetworkAcceleration;
}
