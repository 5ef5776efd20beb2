/*
 * Answers the job runner's capability questions for NAS with fixed values: no backup verification
 * actions, recovery from tape as the only backup copy type, and bandwidth allocation allowed for
 * every source object.
 */
package com.company.product.hypervisors.nas.job.run.strategy.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NasJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        // Null is returned rather than an empty list, so callers see null when there are no
        // verification actions.
        return null;
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(
                Job.TYPE.RECOVERY_VMS_FROM_TAPE));
    }

    @Override
    public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
        return true;
    }

}
