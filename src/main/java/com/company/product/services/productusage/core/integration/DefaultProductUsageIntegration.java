/*
 * Default integration that fills only job information; its three inventory update hooks do
 * nothing. updateJobInfo takes a JobInfo and one job, adds site recovery statistics while they are
 * missing and adds the job's backup copy details when it is a BACKUP_COPY job, so repeated calls
 * accumulate into the same JobInfo. setDefaultStatisticInfo supplies empty placeholders for
 * anything still unset. It extends the raw AbstractProductUsageIntegration, so its context type is
 * plain ProductUsageContext.
 */
package com.company.product.services.productusage.core.integration;

import com.company.product.api.support.productUsageBundle.BackupCopyJobInfo;
import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.ProductUsageServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DefaultProductUsageIntegration extends AbstractProductUsageIntegration {

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
    }

    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
    }

    @Override
    public ProductUsageContext updateJobInfo(JobInfo jobInfo, Job job, ProductUsageContext context) throws ProductUsageServiceException {

        try {
            // Site recovery statistics are queried only while the JobInfo has none; the entry is
            // looked up under the SITE_RECOVERY and NONE names joined together, and an empty
            // JobStatisticInfo is used when the query returns none.
            if (jobInfo.getSiteRecoveryJobStatisticInfo() == null) {
                final Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.SITE_RECOVERY), Collections.singletonList(CommonConstants.HvType.NONE));
                jobInfo.setSiteRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.SITE_RECOVERY.name() + CommonConstants.HvType.NONE.name(), new JobStatisticInfo()));
            }

            // Null when the job is not a BACKUP_COPY job; passing null for the hv type lets any hv
            // type match.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP_COPY, null, job);
            // The first call creates the backup copy entry even when its list stays empty; later
            // calls append only when this job produced info.
            if (jobInfo.getBackupCopyJobInfo() == null) {
                final List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }
                final BackupCopyJobInfo backupCopyJobInfo = new BackupCopyJobInfo()
                        .setJobType(Job.TYPE.BACKUP_COPY.name())
                        .setBasicJobInfos(basicJobInfos);
                jobInfo.setBackupCopyJobInfo(backupCopyJobInfo);
            } else if (basicJobInfo != null) {
                BackupCopyJobInfo backupCopyJobInfo = jobInfo.getBackupCopyJobInfo();
                backupCopyJobInfo.getBasicJobInfos().add(basicJobInfo);
                jobInfo.setBackupCopyJobInfo(backupCopyJobInfo);
            }
        } catch (Throwable t) {
            // Any failure, errors included, is wrapped in ProductUsageServiceException.
            throw new ProductUsageServiceException(t);
        }

        // Returns null whenever it does not throw; the context argument is not used.
        return null;
    }

    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            if (jobInfo.getSiteRecoveryJobStatisticInfo() == null) {
                jobInfo.setSiteRecoveryJobStatisticInfo(new JobStatisticInfo());
            }
            if (jobInfo.getBackupCopyJobInfo() == null) {
                // The placeholder carries only its job type; no list of basic job infos is set on
                // it.
                BackupCopyJobInfo backupCopyJobInfo = new BackupCopyJobInfo().setJobType(Job.TYPE.BACKUP_COPY.name());
                jobInfo.setBackupCopyJobInfo(backupCopyJobInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }
}
