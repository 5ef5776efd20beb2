/*
 * Checks the job type, then the source object type, then returns the repository check inherited
 * from AbstractEnforcePreconditionsForBackups unchanged. The job type is checked before the source
 * object is even fetched from the context. Any throwable along the way is alerted and turned into
 * a failed response.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The preconditions of a VMware replication from a backup, checked before its resources are
 * locked: the repository that holds the source backup is attached.
 */
@Component(ReplicationEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    public static final String BEAN_NAME = "VmwareReplicationEnforcePreconditionsBeforeLock";

    /**
     * Only replication jobs are accepted; the set has that single member.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    /**
     * Only source objects of the backup object type are accepted.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Every failure, the type checks included, may be retried.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // The response of checkSourceRepository is returned as is, so its retry flag is left
            // to that method; only thrown failures get the flag forced on below.
            return checkSourceRepository(job, sourceObject);
        } catch (Throwable t) {
            alerter.error(t);
            // The error is alerted first, then returned as failed with the retry flag set.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
