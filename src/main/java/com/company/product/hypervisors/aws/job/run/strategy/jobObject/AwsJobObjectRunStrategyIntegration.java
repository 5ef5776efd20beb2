/*
 * Supplies the AWS answers to the job-object run strategy integration: it declares no backup VM
 * verification actions, allows backup copy as the only copy type, and allows bandwidth allocation
 * for every source object.
 */
package com.company.product.hypervisors.aws.job.run.strategy.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AwsJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        return Collections.emptyList();
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        // The response holds a one-element list containing Job.TYPE.BACKUP_COPY.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(new Job.TYPE[]{Job.TYPE.BACKUP_COPY}));
    }

    @Override
    public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
        // Returns true without looking at the source object, so any argument, including null, is
        // accepted.
        return true;
    }
}
