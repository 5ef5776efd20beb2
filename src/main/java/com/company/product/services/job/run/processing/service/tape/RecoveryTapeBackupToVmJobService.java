/*
 * Drives recovery of a tape backup to a VM in two steps that share the job object context.
 * calcRecoverySavepoints resolves the chosen savepoint, or the source's last one, and expands an
 * incremental into its chain with no filtering against a target. It stores the result as a
 * RecoveryBackupFromTapeJobObjectState. selectAndLockTransporters relies on that state for the
 * current cartridge and its transporter. It registers the job run with the transporter service to
 * get a load result, and has the hypervisor-specific selection service pick transporters. It then
 * stores the selection response and a SATISFIED AssignTransporterLoadResponse in the context for
 * later actions.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class RecoveryTapeBackupToVmJobService extends AbstractRecoveryTapeBackupJobService {
    /**
     * Every Throwable, including failed inventory lookups, becomes a failed response with a fixed
     * message and is not logged.
     */
    public RunJobObjectActionResponse calcRecoverySavepoints(RunJobObjectActionRequest request) {
        try {
            request.getContext().getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            Savepoint selectedSp = null;
            if (sourceObject.getSavepointVid() != null) {
                selectedSp = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            } else {
                // The last savepoint is read inside a read closure, because the backup object is
                // loaded from inventory there.
                selectedSp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = InventoryUtils.get(gr, sourceObject.getSourceVid());
                        return (T) bo.getLastSavepoint();
                    }
                });
            }

            List<Savepoint> spForRecovery = new ArrayList<>();

            // A FULL savepoint alone is recovered, an INCREMENTAL one brings its whole chain, and
            // any other type fails without storing state.
            if (selectedSp.getType() == Savepoint.TYPE.FULL) {
                spForRecovery.add(selectedSp);
            } else if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
                spForRecovery = tapeBackupService.getChainFullIncSavepoints(selectedSp);
            } else {
                alerter.l7error(Options.prefixedBy(selectedSp), "services.tape.job.last.sp.not.found", selectedSp.toShortString());
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
            }

            if (!spForRecovery.isEmpty()) {
                Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);
                alerter.l7info("services.tape.job.savepoints.recovery.calc", spForRecovery.size(), selectedSp.toShortString(), rootParentSp.toShortString(),
                        spForRecovery.stream().map(Savepoint::toShortString).collect(Collectors.joining(",")));
            } else {
                alerter.l7info("services.tape.job.no.recovery.points");
            }

            // The state is stored even when empty, so the next action always finds a savepoint
            // list.
            RecoveryBackupFromTapeJobObjectState runJobObjectState = new RecoveryBackupFromTapeJobObjectState(spForRecovery);
            request.getContext().addActionState(runJobObjectState);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.savepoints.recovery.calc.failed"));
        }
    }

    @Override
    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request) {
        // This lookup sits outside the try, so if it throws, neither the catch nor the RUNNING
        // report in finally applies.
        RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

        try {
            DateTime startTime = DateTime.now();
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            TapeCartridgeExecutionOrderState tapeJobState = getTapeState(request);

            alerter.l7info("services.tape.job.select.transporters.start");

            List<RequestDescription> requestDescriptions = new ArrayList<>();
            // Only one request description is sent, for the single source object, so the load
            // result for it is the first entry read below.
            requestDescriptions.add(new RequestDescription(sourceObject.getName(), sourceObject.getId())
                    .setVid(InventoryTypeService.toVid(sourceObject)));

            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);

            LoadResult loadResult = response.getList().get(0);
            // The load result is kept on the tape job state as well as being passed to the
            // selection request.
            tapeJobState.setLoadResult(loadResult);

            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);

            // WAITING is reported while transporters are being selected, and the finally block
            // switches back to RUNNING on every exit inside the try, including stop and failure.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            // Neither the source nor the target transporter is locked, and one disk is requested.
            // The source cartridge and its transporter come from the recovery state, and the
            // progress listener lets a stop interrupt selection.
            SelectAndLockTransportersResponse tlResult = getService(job.getHvType()).selectAndLockTransporters(new SelectAndLockTransportersRequest()
                    .setSrcInfo(jobObjectRunContext.getSrcInfo())
                    .setSourceObject(sourceObject)
                    .setSourceObjects(CollectionUtils.arl(sourceObject))
                    .setHvType(job.getHvType())
                    .setLockSourceTransporter(false)
                    .setLockTargetTransporter(false)
                    .setDiskCount(1)
                    .setTransporterDetectionResponse(transporterDetectionResponse)
                    .setTransporterLoadResult(loadResult)
                    .setJob(job)
                    .setJobType(job.getType())
                    .setActivity(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM)
                    .setSourceCartridge(recoveryState.getCurrentCartridge())
                    .setSourceCartridgeTransporter(recoveryState.getCurrentCartridgeTransporter())

                    .setStopListener(request.getJobObjectRunListener().getProgressListener()));

            // When a result is both stopped and failed, stopped wins. A failure passes on the
            // selection's own retry flag.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());

                if (tlResult.isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    return RunJobObjectActionResponse.failed()
                            .setCanRetry(tlResult.isCanRetry())
                            .setReason(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }

            // The selection response is stored for later actions, which can read the allocated
            // transporters from it.
            jobObjectRunContext.addActionState(tlResult);

            // The load is marked SATISFIED using the allocated load from selection and the request
            // id from the registration's load result.
            AssignTransporterLoadResponse loadResponse = new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.SATISFIED, tlResult.getAllocatedLoad(), loadResult.getRequestId());
            request.getContext().addActionState(loadResponse);

            request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());

            alerter.l7info("services.tape.job.select.transporters.finished", RenderingUtils.prettySeconds(startTime, DateTime.now()));

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    private AbstractTransporterSelectionService getService(CommonConstants.HvType hvType) {
        // The selection service is looked up by hypervisor type and cast to the abstract base that
        // exposes selectAndLockTransporters.
        return (AbstractTransporterSelectionService) integrationLocatorService.getIntegrations(TransporterSelectionService.class).get(hvType);
    }

}
