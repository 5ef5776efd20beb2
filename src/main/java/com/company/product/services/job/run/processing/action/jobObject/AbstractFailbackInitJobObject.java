/*
 * Base for a main job-object step that fills in the target of a failback. run reads the job's
 * target location type and calls exactly one of two subclass hooks. One hook uses the original
 * location. The other first maps the job object's vid back to its replication source. Any failure,
 * including a missing replication source, ends in a response that is not retryable.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fills in where a failback job object goes: to the original location recorded on the replica,
 * or to the source VM of the replication job the replica comes from. Each hypervisor supplies how
 * the targets are read.
 */
public abstract class AbstractFailbackInitJobObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Protected so the subclasses that implement the hooks can reach it.
     */
    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            // Only the ORIGINAL_LOCATION type takes the first branch. Every other value, including
            // null, goes through the replication lookup.
            if (JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION.equals(job.getJobOptions().getTargetLocationType())) {
                collectInformationFromOriginalInfo(request);
            } else {
                // Here the job object's source vid is treated as a replication target, and the job
                // service maps it back to the vid that was replicated from.
                SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
                String sourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
                // With no replication source, the replica cannot be traced back. Retrying would
                // not change that, so the failure is marked not retryable and the hook is never
                // called.
                if (sourceVid == null) {
                    return RunJobObjectActionResponse.failed(
                            Lang.get("services.jobrunner.job.action.processing.replication.source.not.exist")).setCanRetry(false);
                }
                collectInformationFromReplicationJob(request, sourceVid);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Exceptions thrown by either hook land here and are also not retried.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Sets the job object's targets from the original location recorded on the replica.
     */
    public abstract void collectInformationFromOriginalInfo(RunJobObjectActionRequest request) throws Exception;

    /**
     * Sets the job object's targets from the replication source of the given vid.
     */
    public abstract void collectInformationFromReplicationJob(RunJobObjectActionRequest request, String sourceVid) throws Exception;
}
