/*
 * A Spring-registered integration point that the shared job-run code can query for the copy job
 * types that Nutanix jobs allow. The answer is fixed and does not depend on any particular job.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.strategy.job.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

/**
 * Nutanix jobs offer BACKUP_COPY as their only backup copy type.
 */
@Component("nutanixJobRunStrategyIntegration")
public class NutanixJobRunStrategyIntegration implements JobRunStrategyIntegration {

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        // The response is built from a new one-element list on every call.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }
}
