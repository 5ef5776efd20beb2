/*
 * Supplies the physical-machine answers the generic job-object run strategy asks for: no backup
 * verification actions, backup copy as the only supported copy type, and bandwidth allocation
 * allowed for every source object.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PhysicalJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        // Null here, not an empty list, so anything that iterates this result needs a null check
        // first.
        return null;
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(
                Job.TYPE.BACKUP_COPY
        ));
    }

    @Override
    public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
        // The answer does not depend on the given source object.
        return true;
    }
}
