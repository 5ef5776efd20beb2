/*
 * Declares what Nutanix supports in shared job object run logic: no backup VM verification
 * actions, BACKUP_COPY as the only backup copy type, and bandwidth allocation for every source
 * object.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NutanixJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {
    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        // Returns null, not an empty list, so callers must handle a missing verification action
        // list.
        return null;
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        // The list holds only BACKUP_COPY.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }

    @Override
    public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
        // Returns true for any source object; the argument is not read.
        return true;
    }
}
