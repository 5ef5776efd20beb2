/*
 * Shared helpers for repository-to-tape copies built on the backup copy data copy. It provides
 * injected tape and bandwidth services and reads the run's tape execution order from the parent
 * run context. It also maps a copy result to a cartridge event outcome and to the plugin's last
 * reported state.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.BackupCopyDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.tape.BackupCopyRepositoryToTapeJobService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the data copies between a repository and tape: a backup copy written to a cartridge,
 * or a backup read back from one. They copy savepoints as a backup copy does, on the cartridge
 * and drive that the tape execution order of the run has chosen, and record each read or write as
 * an activity of the cartridge.
 */
public abstract class AbstractTapeBackupCopyDataCopy extends BackupCopyDataCopy {

    /**
     * These services are injected for subclasses; this base uses none of them itself.
     */
    @Autowired
    protected BackupCopyRepositoryToTapeJobService backupCopyRepositoryToTapeJobService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    /**
     * The tape execution order of the run the job object belongs to.
     */
    protected TapeCartridgeExecutionOrderState getTapeJobState(JobObjectRunContext jobObjectRunContext) {
        // The lookup goes through the job object's parent context, so every job object of a run
        // reads the same run-level order state.
        return jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * The outcome of the cartridge activity: OK when the copy succeeded, FAILED otherwise.
     */
    protected AbstractTapeJobEvent.TYPE convertJobResponseToEventType(RunJobObjectActionResponse response) {
        // Only isOk decides: anything for which isOk is false maps to FAILED, and there is no
        // third outcome.
        return response.isOk() ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED;
    }

    /**
     * The state the plugin reported last for a failed copy; null when it reported none of a backup
     * copy.
     */
    protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse(RunDataCopyResponse runDataCopyResponse) {
        // instanceof guards the cast and is false for null, so a missing state and a state of
        // another type both give null.
        if (runDataCopyResponse.getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo) {
            return (BackupCopyFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
        }
        return null;
    }
}
