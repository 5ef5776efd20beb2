/*
 * Tells the shared job-run code which backup copy job types vCloud offers. The answer is a
 * response with a one-entry list holding BACKUP_COPY.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.strategy.job.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

/**
 * Vcloud jobs offer BACKUP_COPY as their only backup copy type.
 */
@Component("vcloudJobRunStrategyIntegration")
public class VcloudJobRunStrategyIntegration implements JobRunStrategyIntegration {

    /**
     * A new response is built on every call, and the list always holds exactly that one type.
     * Other copy types are never offered for vCloud.
     */
    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }
}
