/*
 * Answers the configuration overview's questions for Wasabi. It counts as configured when at least
 * one account is not awaiting creation, and the backup and replica counts come from the backup
 * object and job services, filtered by the Wasabi hypervisor type.
 */
package com.company.product.hypervisors.wasabi.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * What the configuration overview counts of the Wasabi accounts: the accounts past their pending
 * create, and the backups and replicas kept in Wasabi.
 */
@Service
public class WasabiDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // Example: with two accounts, one of them still pending create, the count is 1, so this
        // returns true.
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Checked failures are rethrown unchecked inside a RuntimeException.
     */
    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.WASABI);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        // Loads every account and counts them in memory rather than in the query.
        return gr.getAll(WasabiDiscoveryItem.class).stream()
                .filter(di -> !di.getStateInfo().getChangeStatus().createIsPending())
                .count();
    }

    @Override
    public long getReplicaCount() {
        try {
            // Counts only replication jobs whose target vid is not empty; checked failures are
            // wrapped as for backups.
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.WASABI);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
