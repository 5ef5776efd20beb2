/*
 * Precondition action, one instance per lookup, for backup and Oracle database recovery job
 * objects. It checks the job type, resolves the source object to its inventory item and passes
 * both to runIctOnJobObject. It then turns the ICT outcome into an action response: FAIL becomes
 * failed, SKIP becomes a skipped run, and any other value succeeds. The retry hint comes from the
 * ICT response. Any thrown error is reported and returned as a retryable failure.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("OracleRmanEnforcePreconditionsAfterLock")
@Scope("prototype")
public class EnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "OracleRmanEnforcePreconditionsAfterLock";
    /**
     * Job types this action accepts; assertSupportedJob checks the job against them before any
     * inventory lookup or ICT call.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP
            , Job.TYPE.RECOVERY_ORACLE_DATABASE
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {

            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // The inventory item for the source object's vid is handed to the ICT call together
            // with the source object itself.
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
            // Failure and skip share one localized reason key and differ only in the response
            // kind. Both copy shouldRetry from the ICT response.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("oracle.rman.services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("oracle.rman.services.jobrunner.jo.action.preconditions.reason.ict"));
            }
            // Reached for any run value other than FAIL or SKIP, including a null run, since both
            // enum comparisons are then false.
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }
}
