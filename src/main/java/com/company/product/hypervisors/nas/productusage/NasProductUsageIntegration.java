/*
 * Supplies NAS file-share figures to product usage reports: how many shares have been discovered,
 * each share's capacity scaled down by 2^30, and backup-job statistics stored under the BACKUP and
 * NAS key. Each method that does work wraps any Throwable in ProductUsageServiceException. Tenant
 * inventory data is left untouched.
 */
package com.company.product.hypervisors.nas.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.FileShare;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;
import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasProductUsageIntegration extends AbstractProductUsageIntegration {
    @Autowired
    private GenericResolver gr;

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            // The discovered count is the number of NasFileShare instances the resolver holds.
            discoveredInventoryData.setNoOfDiscoveredFileShares(gr.getInstanceCount(NasFileShare.class));
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<FileShare> fileShareList = new ArrayList<>();
            List<NasFileShare> nasFileShares = gr.getAll(NasFileShare.class);
            for (NasFileShare nasFileShare : nasFileShares) {
                FileShare fileShare = new FileShare()
                        .setCapacity(nasFileShare.getCapacity() / (1024 * 1024 * 1024));
                fileShareList.add(fileShare);
            }
            // The share count is the size of the full list, which always equals the number of
            // FileShare entries built above.
            inventoryData.setNoOfFileShares(nasFileShares.size()).setFileShares(fileShareList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
    }

    @Override
    public ProductUsageContext updateJobInfo(JobInfo jobInfo, Job job, ProductUsageContext context) throws ProductUsageServiceException {
        try {
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.NAS, job);
            // The backup-job counter goes up on every call, even when getBasicJobInfo returns
            // null.
            jobInfo.setNoOfFileShareBackupJobs(jobInfo.getNoOfFileShareBackupJobs() + 1);
            // On the first call, statistics are fetched for the concatenated key "BACKUPNAS",
            // falling back to a new JobStatisticInfo. Their basic job list is replaced by a fresh
            // list holding only this job, and later calls append to that list.
            if (jobInfo.getFileShareBackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(
                        Collections.singletonList(Job.TYPE.BACKUP),
                        Collections.singletonList(CommonConstants.HvType.NAS));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() +
                        CommonConstants.HvType.NAS.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setFileShareBackupJobStatisticInfo(jobStatisticInfo);
            } else if (basicJobInfo != null) {
                jobInfo.getFileShareBackupJobStatisticInfo().getBasicJobInfos().add(basicJobInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
        // Always returns null instead of a context.
        return null;
    }

    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            // An empty statistic is set only when none exists, so statistics already built by
            // updateJobInfo are kept.
            if (jobInfo.getFileShareBackupJobStatisticInfo() == null) {
                jobInfo.setFileShareBackupJobStatisticInfo(jobStatisticInfo);
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }
}
