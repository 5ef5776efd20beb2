/*
 * Runs the before-lock checks for a replication job. It takes the job and source object from the
 * run context and asserts, in order, the job type and that the source is a backup object. Only
 * then does it run the base class's source repository check and return its response unchanged. A
 * failed assertion throws before any repository check and, like any other exception, is reported
 * through alerter.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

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
 * Replication-only check, named as the before-lock variant. It checks the job type, then the
 * source object type, then the source repository, whose result is returned as is.
 */
@Component(ReplicationEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    /**
     * Name under which this before-lock variant is registered.
     */
    public static final String BEAN_NAME = "HypervReplicationEnforcePreconditionsBeforeLock";

    /**
     * Non-replication jobs make assertSupportedJob throw, which the catch reports as a retryable
     * failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    /**
     * Only backup objects are accepted as sources. Any other type throws, and the action fails.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE =
            CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * A passing run returns whatever checkSourceRepository answers, so success or failure of the
     * repository check is decided there.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            // Both the job and the source object come from this one context.
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Check job type
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Unlike the other actions here, the source object is used as taken from the context,
            // without reattaching it to gr.
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // Check source object type
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // Check repositories
            return checkSourceRepository(job, sourceObject);
        } catch (Throwable t) {
            // Unlike the other actions here, every failure, type checks included, is marked
            // retryable, so a later attempt may pass.
            alerter.error(t);
            // Will try to RETRY later
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
