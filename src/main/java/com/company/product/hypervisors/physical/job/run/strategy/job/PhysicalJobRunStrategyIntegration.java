/*
 * Declares which backup copy job types physical machine jobs support. It always answers with a
 * fixed list and reads no job data.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.strategy.job.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

/**
 * Physical machine jobs offer BACKUP_COPY as their only backup copy type, as the job object
 * strategy integration does.
 */
@Component
public class PhysicalJobRunStrategyIntegration implements JobRunStrategyIntegration {
    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        // A new one-element list is built on each call.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }
}
