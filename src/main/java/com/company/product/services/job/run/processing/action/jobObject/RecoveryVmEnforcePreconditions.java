/*
 * Runs ICT on the replica of a failover job object and maps the outcome onto the action response.
 * The replica is resolved from the source object's source vid. ICT's FAIL becomes a failed
 * response and SKIP a skipped run, both carrying ICT's own retry flag and the same localized
 * reason. Any other outcome succeeds, and any throwable is reported and becomes a retryable
 * failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditions;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The preconditions of recovering a VM from its replica, checked after the replica is locked: the
 * replica must pass ICT.
 */
@Component(RecoveryVmEnforcePreconditions.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryVmEnforcePreconditions extends AbstractEnforcePreconditions {

    /**
     * The bean name differs from the class name, so lookups must use this constant.
     */
    public static final String BEAN_NAME = "RecoveryVmEnforcePreconditionsAfterLock";

    /**
     * Accepts the same two failover job types as RecoveryVmLockResources, which locks the same
     * replica.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // For these job types the source vid names the replica VM that ICT checks.
            Identifiable replicaVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, replicaVm, jobObjectRunContext);
            // FAIL and SKIP share the reason text and the retry flag from ICT; they differ only in
            // the response kind.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }
            // Any other run value lets the recovery go on.
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike an ICT FAIL, whose retry flag comes from ICT, a throwable is always marked
            // retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
