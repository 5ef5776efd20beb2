package com.company.product.hypervisors.office365.job.run.strategy.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Microsoft 365 answers for the job object run strategy integration: backups can be copied, are
 * never verified as VMs, and take part in bandwidth allocation.
 */
@Component
public class Office365JobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        return null;
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }

    @Override
    public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
        return true;
    }
}
