/*
 * Fills the product usage bundle with Oracle RMAN data: the number of discovered databases, a list
 * of database sizes in MB, a backup job counter, and backup and full-recovery job statistics.
 * Inventory data comes from reading all OracleRmanDatabase instances. Job statistics come from the
 * inherited getJobTypeAndHvTypeToJob and are stored on the JobInfo the first time they are
 * missing. Every override except the empty tenant one wraps any throwable in
 * ProductUsageServiceException.
 */
package com.company.product.hypervisors.oraclerman.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.OracleDatabase;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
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

/**
 * OracleRmanProductUsageIntegration which populates product usage data for Oracle RMAN
 */
@Component
public class OracleRmanProductUsageIntegration extends AbstractProductUsageIntegration {

    @Autowired
    private GenericResolver gr;

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            // Sets the number of stored OracleRmanDatabase instances as the discovered database
            // count.
            discoveredInventoryData.setNoOfDiscoveredOracleDatabases(gr.getInstanceCount(OracleRmanDatabase.class));
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<OracleDatabase> oracleDatabaseList = new ArrayList<>();
            List<OracleRmanDatabase> oracleRmanDatabaseList = gr.getAll(OracleRmanDatabase.class);
            // A database whose size is null throws on unboxing, and that surfaces as
            // ProductUsageServiceException.
            for (OracleRmanDatabase oracleRmanDatabase : oracleRmanDatabaseList) {
                // size in MB
                OracleDatabase oracleDatabase = new OracleDatabase()
                        .setOracleDbSize((int) (oracleRmanDatabase.getSize().longValue() / (1024 * 1024)));
                oracleDatabaseList.add(oracleDatabase);
            }
            // The database count is the list size, so it always equals the number of size entries.
            inventoryData
                    .setNoOfOracleDbs(oracleRmanDatabaseList.size())
                    .setOracleDatabase(oracleDatabaseList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }

    }

    /**
     * Contributes nothing to tenant inventory data; the object is left as passed in.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {

    }

    /**
     * Each call adds one to the backup job counter. The first call for a given JobInfo also loads
     * the backup and full-recovery statistics; later calls find them set and skip the lookup.
     */
    @Override
    public ProductUsageContext updateJobInfo(JobInfo jobInfo, Job job, ProductUsageContext context) throws ProductUsageServiceException {

        try {
            jobInfo.setNoOfOracleBackupJobs(jobInfo.getNoOfOracleBackupJobs() + 1);

            if (jobInfo.getOracleBackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(CommonConstants.HvType.ORACLERMAN));
                // The map key is the job type name followed by the hypervisor type name, for
                // example "BACKUP" plus "ORACLERMAN" gives "BACKUPORACLERMAN". A missing key
                // yields a new, empty JobStatisticInfo.
                jobInfo.setOracleBackupJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.ORACLERMAN.name(), new JobStatisticInfo()));
            }
            if (jobInfo.getOracleDbFullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_ORACLE_DATABASE), Collections.singletonList(CommonConstants.HvType.ORACLERMAN));
                // Same lookup as for backup jobs, using the recovery job type in both the query
                // and the key.
                jobInfo.setOracleDbFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_ORACLE_DATABASE.name() + CommonConstants.HvType.ORACLERMAN.name(), new JobStatisticInfo()));
            }
            return null;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Only null statistic fields are filled, so statistics already loaded by updateJobInfo are
     * kept. When both fields are null they receive the same JobStatisticInfo instance with an
     * empty basic job info list, so a change through one field shows in the other.
     */
    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            List<BasicJobInfo> basicJobInfos = new ArrayList<>();
            jobStatisticInfo.setBasicJobInfos(basicJobInfos);

            if (jobInfo.getOracleBackupJobStatisticInfo() == null) {
                jobInfo.setOracleBackupJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getOracleDbFullRecoveryJobStatisticInfo() == null) {
                jobInfo.setOracleDbFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }


        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }

    }
}
