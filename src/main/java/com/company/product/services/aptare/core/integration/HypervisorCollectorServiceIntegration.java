/*
 * Only the three lookups declare HypervisorCollectorServiceIntegrationException. The two job
 * option summaries return plain strings and declare no checked exception.
 */
package com.company.product.services.aptare.core.integration;

import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * What one hypervisor kind hands to the external data collector: its protection sources, the
 * source of a job object, the container of an item, and the option summaries of its jobs.
 */
public interface HypervisorCollectorServiceIntegration {

    List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException;

    /**
     * Looks up a single source by sourceVid, whereas collect returns all of them for a tid.
     */
    ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException;

    String getContainerName(Identifiable item) throws HypervisorCollectorServiceIntegrationException;

    String getBackupJobOptionsSummary(Job job);

    String getRecoveryJobOptionsSummary(Job job);
}
