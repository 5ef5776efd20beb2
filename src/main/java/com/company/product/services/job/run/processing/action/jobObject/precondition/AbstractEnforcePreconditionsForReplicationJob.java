/*
 * Checks the job type, reattaches the source object, runs ICT on its source item and turns a
 * failed or skipped check into the response. It then drops a stale replica both from the stored
 * source object and from the run context. Subclasses only decide whether the replica's location
 * changed.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Base class with the preconditions of a replication job object, checked after its resources are
 * locked: the source must pass ICT, and the replica made by the earlier runs is kept only while it
 * still exists where the job puts it. A replica that is gone, or whose location (host, cluster or
 * pool) was edited to another one, is replaced: the object forgets it and the run makes a new one.
 */
public abstract class AbstractEnforcePreconditionsForReplicationJob extends AbstractEnforcePreconditions {

    /**
     * Only plain and real-time replication jobs are accepted by assertSupportedJob below.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION, Job.TYPE.REAL_TIME_REPLICATION);

    /**
     * True when the replica's location was edited to another one than the current replica's.
     */
    protected abstract boolean isTargetLuDifferent(SourceObject sourceObject);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object is reattached to gr before use, and getExisting resolves the
            // source item from it; that item is then handed to ICT.
            final SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            // 1. the source must pass ICT
            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
            // FAIL and SKIP share one reason text and take their retry flag from the ICT response;
            // any other outcome goes on to the replica check.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            // 2. the replica of the earlier runs
            String targetVid = sourceObject.getTargetVid();
            // A null targetVid means there is no replica yet, so nothing is reset. The existence
            // check runs first, so isTargetLuDifferent is only asked about a replica that is still
            // in the inventory.
            if (targetVid != null && (!InventoryUtils.exists(gr, targetVid) || isTargetLuDifferent(sourceObject))) {
                alerter.l7info("services.jobrunner.jo.action.preconditions.new.replica", targetVid);
                gr.write(() -> {
                    // The object is reattached again inside the write, and the target vid and
                    // custom state are cleared together so that nothing of the old replica stays
                    // on the object.
                    SourceObject localSourceObject = gr.reattach(sourceObject);
                    localSourceObject.setTargetVid(null);
                    localSourceObject.setCustomState(null);
                    gr.save(localSourceObject);
                });
                // The context gets a fresh copy after the write, so later actions read the cleared
                // target vid rather than the stale one.
                jobObjectRunContext.setSourceObject(gr.reattach(sourceObject));
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable, including one from the type check or the write, is logged and
            // returned as a retriable failure.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
