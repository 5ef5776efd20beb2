/*
 * Runs SQL Server log truncation on a job's source VM as a job-object action with a main run and a
 * cleanup run. The main run checks the job's truncation mode, the license, the per-object switch,
 * direct-connect skipping and the guest OS, in that order, then calls SqlLogTruncationService and
 * records a TruncateSqlLogsState marker in the run context. The cleanup run reads that marker and,
 * in ALWAYS mode, truncates only when the main run left no marker and the run was not stopped.
 * Both runs catch every Throwable, log it and return a failed response that may not be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * SQL logs might be truncated during some Job stages (specified in Job settings) <br>
 */
@Component(TruncateSqlLogs.BEAN_NAME)
@Scope("prototype")
public class TruncateSqlLogs extends AbstractJobObjectAction
    implements SupportsMainJoRun, SupportsCleanupJoRun
{
    public static final String BEAN_NAME = "TruncateSqlLogs";

    /**
     * Resolved once, when the class loads, and used as the action title in the OS warning event
     * below.
     */
    private static final String ACTION_NAME = Lang.get("services.job.scripting.sql.title");

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private SqlLogTruncationService logTruncation;

    /**
     * Job types that run accepts, checked by assertSupportedJob; runCleanupAfterMainRun does no
     * such check.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request)
    {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
            JobOptions.LOG_TRUNCATION_MODE logTruncationMode = job.getJobOptions().getSqlLogTruncationMode();

            // Only ALWAYS and JOB_SUCCESS truncate in the main run; any other mode, a null mode
            // included, fails both comparisons and skips.
            if (JobOptions.LOG_TRUNCATION_MODE.ALWAYS != logTruncationMode &&
                    JobOptions.LOG_TRUNCATION_MODE.JOB_SUCCESS != logTruncationMode) {
                return RunJobObjectActionResponse.skipped(); // not a valid run mode
            }

            // A missing log-truncation license gives a warning and a skip, not a failure.
            if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_LOG_TRUNCATION, false)) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.no.license");
                return RunJobObjectActionResponse.skipped();
            }

            if (!sourceObject.getSqlLogTruncationEnabled()) {
                return RunJobObjectActionResponse.skipped();  // disabled on VM level
            }

            // The VM is loaded before the direct-connect check because isSkipForDirectConnect and
            // the OS check both need it.
            final VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            if (isSkipForDirectConnect(sourceVm)) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
                return RunJobObjectActionResponse.skipped();
            }
            VirtualMachine.OS_TYPE osType = sourceVm.getOsType();
            // Every OS type but LINUX counts as valid, a null type included, since
            // LINUX.equals(null) is false.
            boolean isValidOsType = !VirtualMachine.OS_TYPE.LINUX.equals(osType);
            boolean isSuccess = false;
            if (isValidOsType)
            {
                Identifiable credential = InventoryUtils.get(gr, sourceObject.getSqlLogTruncationCredentialVid());
                isSuccess = logTruncation.truncate(sourceVm, credential, pl, jobObjectRunContext);

                // The marker is added whether truncate returned true or false, so the cleanup run
                // will not truncate again; a false result falls through to skipped, not failed.
                jobObjectRunContext.addActionState(new TruncateSqlLogsState());
                if (isSuccess) {
                    return RunJobObjectActionResponse.succeeded();
                }
            } else {
                // A Linux VM raises an EventError105 warning alarm with the action title, the VM
                // name and the OS reason text, and the action is skipped without truncating or
                // adding the marker.
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(
                		ACTION_NAME, sourceVm.getName(),
                        Lang.get("notification.error105.reason.os")
                ));
            }
            return RunJobObjectActionResponse.skipped();
        }
        catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Runs after the main run and truncates only in ALWAYS mode when the main run did not already
     * try to.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(final RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            ProgressListener pl = request.getJobObjectRunListener().getProgressListener();

            boolean isStopped           = jobObjectRunContext.isStopped();
            boolean isAlwaysMode        = JobOptions.LOG_TRUNCATION_MODE.ALWAYS == job.getJobOptions().getSqlLogTruncationMode();
            // True only if the main run reached the truncate call for a non-Linux VM, whatever its
            // result.
            boolean isTruncateCalled	= jobObjectRunContext.hasActionState(TruncateSqlLogsState.class);
            Identifiable sourceVm       = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            Identifiable credential     = InventoryUtils.get(gr, sourceObject.getSqlLogTruncationCredentialVid());

            // The cast requires the source item to be a VirtualMachine; any other type throws
            // ClassCastException, which the catch turns into a failed response.
            boolean isSkipForDirectConnect = isSkipForDirectConnect((VirtualMachine) sourceVm);
            if (isSkipForDirectConnect) {
                alerter.l7warn("services.jobrunner.jo.action.truncation.skip.direct.connect");
                return RunJobObjectActionResponse.skipped();
            }
            // Example: in ALWAYS mode, a main run that returned before truncating leaves no
            // marker, so on a run that was not stopped the truncation runs here; in JOB_SUCCESS
            // mode this branch never runs.
            if(isAlwaysMode && !isTruncateCalled && !isStopped) {
                logTruncation.truncate(sourceVm, credential, pl, jobObjectRunContext);
            }
            // The truncate result is ignored, so every run that reaches this point reports
            // success.
            return RunJobObjectActionResponse.succeeded();
        }
        catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Start and finish both map to the same logical step, whatever the counter or job type.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.SQL_SERVER_LOGS_TRUNCATION;
    }

    /**
     * Empty marker whose type alone is stored in and looked up from the run context.
     */
    static class TruncateSqlLogsState {
    }
}
