/*
 * Decides whether every job object run in this execution of a backup-copy-to-tape job will take a
 * full backup. It acts only when the job is set to start full backups on a new tape. It walks the
 * per-object steps in ExecutionStepState and asks SelectBackupModeService about each object whose
 * step type is RUN, stopping at the first non-full answer. Only when no such answer appears does
 * it set the all-full-backup flag on TapeCartridgeExecutionOrderState. Both states must already be
 * stored in the context by earlier actions.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CheckAllFullBackup.BEAN_NAME)
@Scope("prototype")
public class CheckAllFullBackup extends AbstractJobTapeAction implements SupportsMainRun {
    public static final String BEAN_NAME = "CheckAllFullBackup";

    @Autowired
    private SelectBackupModeService selectBackupModeService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            if (!job.isBackupCopyToTape()) {
                // The catch turns this into the generic check-failed message; the message text
                // here reaches only the log.
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported", new Object[0]));
            }
            JobOptions jobOptions = this.gr.reattach(job.getJobOptions());
            // Any other appending mode leaves the flag untouched and still reports success.
            if (JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE != jobOptions.getTapeAppending()) {
                return RunJobActionResponse.succeeded();
            }
            JobRunContext jobRunContext = request.getContext();
            ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
            // A stop request is checked before each object, so a long list can be interrupted
            // between service calls.
            for (String soVid : jobObjectToStep.keySet()) {
                if (request.getContext().isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
                // Steps of any other run type are ignored. With no RUN steps at all, the loop
                // finishes and the flag is set to true.
                if (ExecutionStepMetadata.RUN_TYPE.RUN == stepMetadata.getRunType()) {
                    JobObject jobObject = (JobObject) InventoryUtils.get(this.gr, soVid);
                    SelectBackupModeResponse response = this.selectBackupModeService.doSelectFullBackupMode(jobRunContext.getJobExecutionId(), job, jobObject, jobRunContext.getJobRunStatistics().getJobStarted(), false);
                    // One non-full object ends the check; the flag is not set to false here, it is
                    // just not set.
                    if (!response.isFullBackup()) {
                        this.alerter.l7info("services.tape.job.check.all.full.backup.finished.false", new Object[0]);
                        return RunJobActionResponse.succeeded();
                    }
                }
            }
            TapeCartridgeExecutionOrderState jobTapeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            jobTapeState.setAllFullBackup(true);
            this.alerter.l7info("services.tape.job.check.all.full.backup.finished.true", new Object[0]);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            this.alerter.error(t);
            // The exception is only logged; the response carries a fixed message and no retry
            // setting.
            return RunJobActionResponse.failed(Lang.get("services.tape.job.check.all.full.backup.failed", new Object[0]));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.CHECK_ALL_FULL_BACKUP_ACTION_WEIGHT;
    }
}
