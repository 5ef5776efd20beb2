/*
 * Feeds AWS figures into the product usage report. It fills discovered-inventory totals from the
 * discovery service, per-account EC2 instance counts from all stored discovery items, and job
 * statistics that updateJobInfo accumulates into a shared JobInfo, one job per call.
 * setDefaultStatisticInfo fills any AWS statistic slot still empty. Each method that does work
 * wraps any failure in ProductUsageServiceException, and tenant data is left untouched.
 */
package com.company.product.hypervisors.aws.productusage;

import com.company.product.api.support.productUsageBundle.AwsAccount;
import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;
import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component; getBasicJobInfo and getJobTypeAndHvTypeToJob come from its abstract parent.
 */
@Component
public class AwsProductUsageIntegration extends AbstractProductUsageIntegration {

    /**
     * Resolver used both to load every discovery item and to look up the entity behind each job
     * object's source id.
     */
    @Autowired private GenericResolver gr;
    @Autowired private AwsDiscoveryService awsDiscoveryService;
    @Autowired private Ec2InstanceService ec2InstanceService;
    @Autowired private JobService jobService;
    // ------------------------------------------------------------------------
    // interface implementations
    // ------------------------------------------------------------------------

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            // The discovery item count is fetched twice, once for the Amazon flag (true when at
            // least one item exists) and once, narrowed to int, as the account count.
            discoveredInventoryData.setAmazon(awsDiscoveryService.getDiscoveryItemCount() > 0)
                                   .setNoOfDiscoveredAWSAccounts((int)awsDiscoveryService.getDiscoveryItemCount())
                                   .setNoOfDiscoveredEC2Instances(awsDiscoveryService.getTotalNumberOfDiscoveredEc2Instances());
        } catch (Throwable t) {
            // The original throwable is kept as the cause.
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<AwsAccount> awsAccountList = new ArrayList<>();
            // Each discovery item becomes one AwsAccount carrying only its EC2 instance count, so
            // the account count set below always equals the list size; an empty store gives an
            // empty list and 0.
            List<AwsDiscoveryItem> awsDiscoveryItemList = gr.getAll(AwsDiscoveryItem.class);
            for(AwsDiscoveryItem awsDiscoveryItem : awsDiscoveryItemList) {
                AwsAccount awsAccount = new AwsAccount().setEc2InstanceCount(ec2InstanceService.getInstanceCount(awsDiscoveryItem));
                awsAccountList.add(awsAccount);
            }
            inventoryData.setAwsAccount(awsAccountList).setNoOfAWSAccounts(awsDiscoveryItemList.size());
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
        //AWS based tenant data not present
    }

    @Override
    public ProductUsageContext updateJobInfo(JobInfo jobInfo, Job job, ProductUsageContext context) throws ProductUsageServiceException {
        try {
            // Loads the job's objects, used below only to count resolvable sources for backup and
            // replication jobs.
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);
            int noOfAmazonEc2BackupJobs = 0;
            int noOfInstancesAmazonEc2BackupJobs = 0;
            int noOfAmazonEC2ReplicationJobs = 0;
            int noOfInstanceAmazonEC2ReplicationJobs = 0;

            // Each call counts at most one job: a backup job adds 1 to the backup count, a
            // replication job 1 to the replication count, and any other type adds nothing but
            // still goes through the statistic steps below.
            switch (job.getType()){
                case BACKUP:
                    noOfAmazonEc2BackupJobs++;
                    for(JobObject jobObject : jobObjects){
                        // An object counts as an instance only when its source id resolves to an
                        // entity; a backup job with 3 objects, one no longer resolvable, adds 2.
                        Ec2Instance ec2Instance = (Ec2Instance) InventoryUtils.get(gr, jobObject.getSourceVid());
                        if(ec2Instance != null){
                            noOfInstancesAmazonEc2BackupJobs++;
                        }
                    }
                    break;
                case REPLICATION:
                    noOfAmazonEC2ReplicationJobs++;
                    for(JobObject jobObject : jobObjects){
                        Ec2Instance ec2Instance = (Ec2Instance) InventoryUtils.get(gr, jobObject.getSourceVid());
                        if(ec2Instance != null){
                            noOfInstanceAmazonEC2ReplicationJobs++;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Built for backup and AWS whatever the job's type; a null result is simply left out
            // of the lists below.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.AWS, job);

            // Local counts are added to the totals already on jobInfo, so repeated calls
            // accumulate across jobs.
            jobInfo.setNoOfAmazonEc2BackupJobs(jobInfo.getNoOfAmazonEc2BackupJobs() + noOfAmazonEc2BackupJobs)
                    .setNoOfInstancesAmazonEc2InBackupJobs(jobInfo.getNoOfInstancesAmazonEc2InBackupJobs() + noOfInstancesAmazonEc2BackupJobs)
                    .setNoOfAmazonEC2ReplicationJobs(jobInfo.getNoOfAmazonEC2ReplicationJobs() + noOfAmazonEC2ReplicationJobs)
                    .setNoOfInstanceInAmazonEC2ReplicationJobs(jobInfo.getNoOfInstanceInAmazonEC2ReplicationJobs() + noOfInstanceAmazonEC2ReplicationJobs);

            // The first call seeds the backup statistic from the map keyed by job type name plus
            // hypervisor name, e.g. BACKUP and AWS give BACKUPAWS, falling back to an empty
            // JobStatisticInfo.
            if (jobInfo.getAmazonEc2BackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(CommonConstants.HvType.AWS));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.AWS.name(), new JobStatisticInfo());

                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if(basicJobInfo != null ) {
                    basicJobInfos.add(basicJobInfo);
                }
                // Replaces any list the looked-up statistic already held with the fresh one.
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setAmazonEc2BackupJobStatisticInfo(jobStatisticInfo);
            } else {
                // Later calls append to the list set by the first call, so the existing statistic
                // must already carry a non-null list.
                JobStatisticInfo jobStatisticInfo = jobInfo.getAmazonEc2BackupJobStatisticInfo();
                if(basicJobInfo != null ) {
                    jobStatisticInfo.getBasicJobInfos().add(basicJobInfo);
                }
                jobInfo.setAmazonEc2BackupJobStatisticInfo(jobStatisticInfo);
            }
            // The three remaining statistics are looked up once, when still empty, and never
            // receive per-job basic info.
            if (jobInfo.getAmazonEc2FullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS), Collections.singletonList(CommonConstants.HvType.AWS));
                jobInfo.setAmazonEc2FullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS.name() + CommonConstants.HvType.AWS.name(), new JobStatisticInfo()));
            }
            if(jobInfo.getAmazonEc2RecoveryFromTapeJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE), Collections.singletonList(CommonConstants.HvType.AWS));
                jobInfo.setAmazonEc2RecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + CommonConstants.HvType.AWS.name(), new JobStatisticInfo()));
            }
            if(jobInfo.getAmazonEc2ReplicationJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.REPLICATION), Collections.singletonList(CommonConstants.HvType.AWS));
                jobInfo.setAmazonEc2ReplicationJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.REPLICATION.name() + CommonConstants.HvType.AWS.name(), new JobStatisticInfo()));
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
        // Always returns null; the context argument is not read.
        return null;
    }

    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            // One instance fills every empty slot, so after this the slots set here refer to the
            // same object.
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            if (jobInfo.getAmazonEc2BackupJobStatisticInfo() == null) {
                jobInfo.setAmazonEc2BackupJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getAmazonEc2FullRecoveryJobStatisticInfo() == null) {
                jobInfo.setAmazonEc2FullRecoveryJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getAmazonEc2RecoveryFromTapeJobStatisticInfo() == null) {
                jobInfo.setAmazonEc2RecoveryFromTapeJobStatisticInfo(jobStatisticInfo);
            }
            if(jobInfo.getAmazonEc2ReplicationJobStatisticInfo() == null) {
                jobInfo.setAmazonEc2ReplicationJobStatisticInfo(jobStatisticInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

}
