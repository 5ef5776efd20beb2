/*
 * Gathers job usage per platform for the usage bundle: primitive job and object counts that
 * default to 0, plus JobStatisticInfo and SiteRecoveryActionStatisticInfo records that stay null
 * until set. Fields come in platform groups, each with counts followed by statistics for backup,
 * recovery and replication, so a new platform is added as one more such group.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobInfo {

    /**
     * Set independently of the per-platform counts below; this class derives none of them from
     * another.
     */
    private int noOfBackupJobs;

    private int noOfReplicationJobs;

    private int noOfSiteRecoveryJobs;

    private int noOfBackupCopyJobs;

    /**
     * Each JobStatisticInfo field is its own record; when its jobType and hvType are set,
     * generateKey joins them, as in BACKUPAWS.
     */
    private JobStatisticInfo backupCopyToTapeJobStatisticInfo;

    private JobStatisticInfo backupCopyToTapeRecoveryJobStatisticInfo;

    private int noOfReplicationFromBackupJobs;

    private int noOfVmsInReplicationFromBackupJobs;

    private JobStatisticInfo replicationFromBackupJobStatisticInfo;

    private SiteRecoveryActionStatisticInfo failoverActionStatisticInfo;

    private SiteRecoveryActionStatisticInfo failbackActionStatisticInfo;

    /**
     * Destination and option counts live in their own records, whose fields are boxed and so may
     * be null even when this reference is set.
     */
    private JobToDestinationInfo jobToDestinationInfo;

    private JobWithEnabledOptionInfo jobWithEnabledOptionInfo;

    private int noOfBackupObjectsWithImmutableRps;

    private JobStatisticInfo siteRecoveryJobStatisticInfo;

    /**
     * Holds BasicJobInfo lists for backup copy jobs; noOfBackupCopyJobs above is a separate count.
     */
    private BackupCopyJobInfo backupCopyJobInfo;

    /**
     * Counts in this group are ints, so an EC2 block that was never filled reads as zero jobs
     * rather than as missing.
     */
    private int noOfAmazonEc2BackupJobs;

    private int noOfInstancesAmazonEc2InBackupJobs;

    private int noOfAmazonEC2ReplicationJobs;

    private int noOfInstanceInAmazonEC2ReplicationJobs;

    private JobStatisticInfo amazonEc2BackupJobStatisticInfo;

    private JobStatisticInfo amazonEc2FullRecoveryJobStatisticInfo;

    private JobStatisticInfo amazonEc2RecoveryFromTapeJobStatisticInfo;

    private JobStatisticInfo amazonEc2ReplicationJobStatisticInfo;

    private int noOfMS365BackupJobs;

    private int noOfUserMailboxesInMS365BackupJobs;

    private int noOfGroupMailboxesInMS365BackupJobs;

    private int noOfOtherMailboxesInMS365BackupJobs;

    private int noOfOneDrivesInMS365BackupJobs;

    private int noOfNonPersonalSitesInMS365BackupJobs;

    private int noOfPersonalSitesInMS365BackupJobs;

    private int noOfGroupSitesInMS365BackupJobs;

    private int noOfTeamsInMS365BackupJobs;

    /**
     * Only one statistics record serves the whole MS365 group, unlike the VMware group, which has
     * five.
     */
    private JobStatisticInfo ms365BackupJobStatisticInfo;

    private int noOfFileShareBackupJobs;

    private JobStatisticInfo fileShareBackupJobStatisticInfo;

    private int noOfVcloudBackupJobs;

    private int noOfSocketsInVcloudBackupJobs;

    private int noOfVmsInVcloudBackupJobs;

    private int noOfVappsInVcloudBackupJobs;

    private JobStatisticInfo vcloudBackupJobStatisticInfo;

    private JobStatisticInfo vcloudFullRecoveryJobStatisticInfo;

    private JobStatisticInfo vcloudRecoveryFromTapeJobStatisticInfo;

    /**
     * Physical counts split jobs into servers, workstations and file-level jobs; each is set on
     * its own, so their sum need not equal noOfPhysicalBackupJobs.
     */
    private int noOfPhysicalBackupJobs;

    private int noOfServersInPhysicalBackupJobs;

    private int noOfWorkstationsInPhysicalBackupJobs;

    private int noOfFileLevelPhysicalBackupJobs;

    private int noOfFoldersFileLevelPhysicalBackupJobs;

    private JobStatisticInfo physicalBackupJobStatisticInfo;

    private JobStatisticInfo physicalFullRecoveryJobStatisticInfo;

    private JobStatisticInfo physicalRecoveryFromTapeJobStatisticInfo;

    private JobStatisticInfo flashBootForPhysicalJobStatisticInfo;

    /**
     * The VMware, Proxmox and HyperV groups share one layout: backup and replication counts with
     * socket and VM counts, then backup, full recovery, recovery from tape, FlashBoot and
     * replication statistics.
     */
    private int noOfVMwareBackupJobs;

    private int noOfVmsVMwareInBackupJobs;

    private int noOfSocketsInVMwareBackupJobs;

    private int noOfVmsInVMwareReplicationJobs;

    private int noOfSocketsInVMwareReplicationJobs;

    private int noOfVMwareReplicationJobs;

    private JobStatisticInfo vmwareBackupJobStatisticInfo;

    private JobStatisticInfo vmwareFullRecoveryJobStatisticInfo;

    private JobStatisticInfo vmwareRecoveryFromTapeJobStatisticInfo;

    private JobStatisticInfo flashBootForVmwareJobStatisticInfo;

    private JobStatisticInfo vmwareReplicationJobStatisticInfo;

    /**
     * Nutanix has no replication counts and no FlashBoot statistics, unlike the groups around it.
     */
    private int noOfNutanixBackupJobs;

    private int noOfSocketsInNutanixBackupJobs;

    private int noOfVmsInNutanixBackupJobs;

    private JobStatisticInfo nutanixBackupJobStatisticInfo;

    private JobStatisticInfo nutanixFullRecoveryJobStatisticInfo;

    private JobStatisticInfo nutanixRecoveryFromTapeJobStatisticInfo;

    private int noOfProxmoxBackupJobs;

    private int noOfSocketsInProxmoxBackupJobs;

    private int noOfVmsInProxmoxBackupJobs;

    private int noOfVmsInProxmoxReplicationJobs;

    private int noOfSocketsInProxmoxReplicationJobs;

    private int noOfProxmoxReplicationJobs;

    private JobStatisticInfo proxmoxBackupJobStatisticInfo;

    private JobStatisticInfo proxmoxFullRecoveryJobStatisticInfo;

    private JobStatisticInfo proxmoxRecoveryFromTapeJobStatisticInfo;

    private JobStatisticInfo flashBootForProxmoxJobStatisticInfo;

    private JobStatisticInfo proxmoxReplicationJobStatisticInfo;

    private int noOfHyperVBackupJobs;

    /**
     * Casing differs within this group, noOfSocketsInHypervBackupJobs against
     * noOfSocketsInHyperVReplicationJobs, and Lombok derives accessor names from these exact
     * spellings.
     */
    private int noOfSocketsInHypervBackupJobs;

    private int noOfVmsInHypervBackupJobs;

    private int noOfHyperVReplicationJobs;

    private int noOfSocketsInHyperVReplicationJobs;

    private int noOfVmsInHyperVReplicationJobs;

    private JobStatisticInfo hypervBackupJobStatisticInfo;

    private JobStatisticInfo hypervFullRecoveryJobStatisticInfo;

    private JobStatisticInfo hypervRecoveryFromTapeJobStatisticInfo;

    private JobStatisticInfo flashBootForHypervJobStatisticInfo;

    private JobStatisticInfo hypervReplicationJobStatisticInfo;

    /**
     * The Oracle group has one job count and two statistics records, with no object count.
     */
    private int noOfOracleBackupJobs;

    private JobStatisticInfo oracleBackupJobStatisticInfo;

    private JobStatisticInfo oracleDbFullRecoveryJobStatisticInfo;
}
