/*
 * Gets and locks the tape resources that a job object needs to restore data from tape: the source
 * cartridge, a drive that can read it, the cartridge moved into that drive, and transporters. Two
 * action states carry the shared data: TapeCartridgeExecutionOrderState on the parent context
 * holds the cartridge, drive and device vids, locks and the all-resources flag, while
 * RecoveryBackupFromTapeJobObjectState on the job object context tracks the current savepoint, the
 * current and next cartridges and the transporter. Both selectAndLockJobResources and doSelect run
 * the same fixed chain: lock the cartridge, select and lock a drive, move the cartridge, then lock
 * transporters. Each stops at the first response that is not ok, and the flag is set only after
 * all four steps succeed, so later calls return early. selectNextCartridge only records a
 * follow-on cartridge, and the next selectAndLockJobResources call ejects the old one and locks
 * the new one.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex2;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex33;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex128;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Abstract base; alerter, gr, tapeService, tapeCartridgeService, tapeDriveService,
 * tapeLibraryService and jobExecutionStepService are not declared here and come from
 * AbstractTapeJobService.
 */
@Service
public abstract class AbstractRecoveryTapeBackupJobService extends AbstractTapeJobService {

    /**
     * Called for each savepoint being restored, it decides which cartridge to use by comparing the
     * savepoint with the one recorded in the recovery state. It then runs the resource chain
     * unless everything is already held. Any Throwable resets prepared resources and returns a
     * generic failure.
     */
    public RunJobObjectActionResponse selectAndLockJobResources(final RunJobObjectActionRequest request, final Savepoint savepoint) {
        try {
            request.getContext().getSourceObject();
            // The cartridge-order state comes from the parent context and the recovery state from
            // this job object's context; both are updated below and must stay in step.
            final TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            final RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

            TapeCartridge sourceCartridge;
            // No recorded savepoint means this is the first call for this job object, so the
            // savepoint's first cartridge becomes the current one directly, with no eject.
            if (recoveryState.getCurrentSavepoint() == null) {
                alerter.l7info(Options.prefixedBy(savepoint),
                        "services.tape.job.first.sp");
                sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(savepoint);

                // Both states are updated before the null check, so a missing cartridge is still
                // recorded as a null current cartridge when the call fails.
                recoveryState.setCurrentSavepoint(savepoint);
                recoveryState.setCurrentCartridge(sourceCartridge);
                tapeJobContextState.setTapeCartridge(sourceCartridge);

                if (sourceCartridge == null) {
                    alerter.l7info(Options.prefixedBy(savepoint),
                            "services.tape.job.source.cartridge.not.found");
                    return RunJobObjectActionResponse
                            .failed(Lang.get("services.tape.job.error.reason.source.cartridge.not.found"));
                }
            } else if (!recoveryState.getCurrentSavepoint().getId().equals(savepoint.getId())) {
                // A savepoint different from the recorded one: its first cartridge is stored as
                // the next cartridge, not the current one, so the switch block below can eject the
                // old cartridge. For example, if savepoint A used cartridge X and savepoint B
                // starts on Y, next becomes Y, X is ejected and Y becomes current.
                alerter.l7info(Options.prefixedBy(savepoint),
                        "services.tape.job.next.sp");
                TapeCartridge nextCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(savepoint);

                // Failing here returns before setCurrentSavepoint, so the recovery state still
                // points at the previous savepoint.
                if (nextCartridge == null) {
                    alerter.l7info(Options.prefixedBy(savepoint),
                            "services.tape.job.next.source.cartridge.not.found", recoveryState.getCurrentCartridge());
                    return RunJobObjectActionResponse.failed(
                            Lang.get("services.tape.job.error.reason.next.source.cartridge.not.found"));
                }

                recoveryState.setCurrentSavepoint(savepoint);
                recoveryState.setNextCartridge(nextCartridge);
            } else {
                // Same savepoint, so no lookup is done; a next cartridge set earlier by
                // selectNextCartridge still triggers the switch below.
                alerter.l7info(Options.prefixedBy(savepoint),
                        "services.tape.job.same.sp");
            }

            // if next selected tape cartridge is different from the previous one: eject the previous one, 
            // reset previously prepared resources and continue
            if (recoveryState.hasNextCartridge() && !recoveryState.theSameCurrentAndNextCartridge()) {
                // The switch runs only when a next cartridge exists and
                // theSameCurrentAndNextCartridge reports a different one; if the next savepoint
                // starts on the cartridge already in use, nothing is ejected.
                TapeCartridge nextCartridge = gr.reattach(recoveryState.getNextCartridge());
                alerter.l7info(Options.prefixedBy(savepoint, nextCartridge),
                        "services.tape.job.next.source.cartridge.request", nextCartridge.toShortString());

                // eject previous cartridge  
                tapeService.ejectCartridgeInJobRunning(request.getContext().getJob(), recoveryState.getCurrentCartridge());

                //reset resources and continue with next cartridge
                resetPreparedResources(request);
                // Clearing the next cartridge stops a later call from ejecting and switching
                // again.
                recoveryState.setNextCartridge(null);

                recoveryState.setCurrentCartridge(nextCartridge);
                tapeJobContextState.setTapeCartridge(nextCartridge);
            }

            // Set at the end of a previous successful chain; returning here skips all locking.
            if (tapeJobContextState.isHasAllResourcesForJob()) {
                alerter.l7info(Options.prefixedBy(savepoint),
                        "services.tape.job.same.all");
                return RunJobObjectActionResponse.succeeded();
            }

            TapeCartridge currentCartridge = recoveryState.getCurrentCartridge();
            alerter.l7info(Options.prefixedBy(savepoint, currentCartridge),
                    "services.tape.job.select.resources.start");
            RunJobObjectActionResponse response;
            // Passing true makes lockSourceCartridge take the cartridge from the recovery state,
            // which the switch above may just have replaced.
            response = lockSourceCartridge(request, true);
            if (!response.isOk()) {
                return response;
            }
            // The transporter assigned to the cartridge's device is stored in the recovery state,
            // and the parent state receives the same cartridge.
            currentCartridge = gr.reattach(recoveryState.getCurrentCartridge());
            final TapeDevice tapeDevice = gr.reattach(currentCartridge.getDevice());
            final TransporterHost transporter = gr.reattach(tapeDevice.getAssignedTransporter());
            recoveryState.setCurrentCartridgeTransporter(transporter);
            tapeJobContextState.setTapeCartridge(currentCartridge);

            response = selectAndLockSourceTapeDrive(request);
            if (!response.isOk()) {
                return response;
            }

            response = moveTapeCartridge(request);
            if (!response.isOk()) {
                return response;
            }

            response = selectAndLockTransporters(request);
            if (!response.isOk()) {
                return response;
            }

            // Reached only when all four steps returned ok; response is the transporter step's
            // success.
            tapeJobContextState.setHasAllResourcesForJob(true);
            alerter.l7info(Options.prefixedBy(savepoint, currentCartridge),
                    "services.tape.job.select.resources.finished", tapeJobContextState.toBackupLocationString());
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
            return response;
        } catch (Throwable t) {
            resetPreparedResources(request);
            alerter.error(t);
            return RunJobObjectActionResponse
                    .failed(Lang.get("services.tape.job.select.resources.failed"));
        }
    }

    /**
     * Asks the cartridge service for the cartridge that follows the current one and stores it as
     * next, without ejecting or locking anything. The switch happens on the next
     * selectAndLockJobResources call. Service exceptions are not caught and reach the caller.
     */
    public RunJobObjectActionResponse selectNextCartridge(RunJobObjectActionRequest request) throws TapeCartridgeServiceException {
        RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

        TapeCartridge nextCartridge = tapeCartridgeService.getNextCartridge(recoveryState.getCurrentCartridge());

        // No follow-on cartridge: the failure leaves any next cartridge already stored unchanged.
        if (nextCartridge == null) {
            alerter.l7info(Options.prefixedBy(recoveryState.getCurrentCartridge()),
                    "services.tape.job.next.source.cartridge.not.found", recoveryState.getCurrentCartridge());
            return RunJobObjectActionResponse.failed(
                    Lang.get("services.tape.job.error.reason.next.source.cartridge.not.found"));
        }
        recoveryState.setNextCartridge(nextCartridge);
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Runs the same four-step chain as selectAndLockJobResources, but calls lockSourceCartridge
     * with false. The cartridge therefore comes from the parent state, and this method neither
     * reads the savepoint, nor writes the recovery state's cartridges, nor records a transporter.
     * A Throwable is logged and turned into the lock-cartridge failure message.
     */
    public RunJobObjectActionResponse doSelect(final RunJobObjectActionRequest request) {
        try {
            request.getContext().getJob();
            request.getContext().getSourceObject();

            final TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);

            // A previous caller that completed the chain set this flag on the shared parent state.
            if (tapeJobContextState.isHasAllResourcesForJob()) {
                return RunJobObjectActionResponse.succeeded();
            }

            RunJobObjectActionResponse response;
            response = lockSourceCartridge(request, false);
            if (!response.isOk()) {
                return response;
            }

            response = selectAndLockSourceTapeDrive(request);
            if (!response.isOk()) {
                return response;
            }

            response = moveTapeCartridge(request);
            if (!response.isOk()) {
                return response;
            }

            response = selectAndLockTransporters(request);
            if (!response.isOk()) {
                return response;
            }

            tapeJobContextState.setHasAllResourcesForJob(true);
            alerter.l7info("services.tape.job.select.resources.finished", tapeJobContextState.toBackupLocationString());
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
            return response;
        } catch (final Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.failed"));
        }
    }

    /**
     * Resolves the source cartridge, then tries to lock it exclusively for the job. While the
     * cartridge is offline or held elsewhere, it waits and retries until the lock is granted, the
     * job is stopped, or the wait timeout passes. On success it stores the lock and cartridge in
     * the parent state and clears a drive selection that no longer holds the cartridge.
     */
    public RunJobObjectActionResponse lockSourceCartridge(final RunJobObjectActionRequest request, boolean recoverToVm) {
        try {
            final Job job = request.getContext().getJob();
            final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            final BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());

            final LockOwner lockOwner = LockOwner.create(job);
            // Restoring backups to a repository and restoring VMs use different lock reasons, so
            // other lock holders can tell the two job kinds apart.
            final LockingConstants.LOCK_REASON lockReason = job.isRecoveryTapeBackupToRepository() ? LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE
                    : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;

            final TapeCartridgeExecutionOrderState executionOrderState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            final RecoveryBackupFromTapeJobObjectState spState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            TapeCartridge sourceCartridge = null;
            // True reads the recovery state's current cartridge, which must exist; false reads the
            // parent state's cartridge and falls back below.
            if (recoverToVm) {
                sourceCartridge = gr.reattach(spState.getCurrentCartridge());
                if (sourceCartridge == null) {
                    alerter.l7info("services.tape.job.current.cartridge.not.existing");
                    return RunJobObjectActionResponse.failed(
                            Lang.get("services.tape.job.current.cartridge.reason.not.existing"));
                }
            } else {
                sourceCartridge = gr.reattach(executionOrderState.getTapeCartridge());
                // get(0) needs a non-empty savepoint list; an empty list throws, and the catch
                // turns that into the lock failure.
                if (sourceCartridge == null) {
                    // fall back to the first cartridge of the first savepoint to recover
                    sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(spState.getSavepointsForRecovery().get(0));
                }
            }

            alerter.l7info(Options.prefixedBy(sourceCartridge),
                    "services.tape.job.lock.cartridge.start", StringUtils.toString(sourceCartridge));

            // Milliseconds; compared below with the time since the step started waiting.
            final long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
            JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
            LockContainer lockCartridge = null;
            JobExecutionStep.WAITING_REASON waitingReason;

            // An offline cartridge cannot be locked yet, so the job waits for it to be inserted
            // and raises an EventJoex128 alarm once before the loop.
            if (sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                // offline cartridge: wait until it is inserted
                waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventJoex128(job, sourceBo, sourceCartridge));
            } else {
                final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(sourceCartridge).getType();
                // A lock result already recorded in the parent state for this cartridge's type and
                // id means no new lock is requested and no wait is needed.
                LockResult lockResult = executionOrderState.getLockResult(hasTypeId, sourceCartridge.getId());
                if (lockResult != null) {
                    waitingReason = null;
                } else {
                    // The status is checked again on the cartridge returned by gr.reattach before
                    // a lock is attempted.
                    sourceCartridge = gr.reattach(sourceCartridge);
                    if (sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                        waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                                new EventJoex128(job, sourceBo, sourceCartridge));
                    } else {

                        lockCartridge = tapeCartridgeService.lockExclusive(sourceCartridge, lockOwner, lockReason);
                        // A partly granted lock counts as busy, which sends the method into the
                        // wait loop.
                        waitingReason = lockCartridge.areAllGranted() ? null : JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
                    }
                }
            }

            // Each pass either ends the method (timeout or stop) or sleeps, refreshes devices and
            // checks the status and lock again until waitingReason becomes null.
            while (waitingReason != null) {
                // startedWaiting is null only on the first pass, so the step is marked waiting and
                // the email is sent once per call; the step keeps the reason it was first marked
                // with even if the reason changes later.
                if (step.getStartedWaiting() == null) {
                    String waitingVid = null;
                    if (sourceCartridge != null) {
                        waitingVid = InventoryTypeService.toVid(sourceCartridge);
                    }
                    step = jobExecutionStepService.markWaiting(step, waitingReason, waitingVid, DateTime.now(), waitTimeout);
                    notifyToEmail(job, sourceObject, waitingReason);
                }

                // Elapsed time since the step started waiting; for example, with a 600000 ms
                // timeout and waiting started 600000 ms ago, the check is true and the method
                // fails.
                if (DateTime.now().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) {
                    // if WAITING_INSERT_TAPE or TAPE_CARTRIDGE_BUSY state then generate this alarm  
                    if (waitingReason == JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE || waitingReason == JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY) {
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                                new EventJoex33(job, sourceBo, "common.backup", sourceCartridge,
                                        waitTimeout));
                    }
                    return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.timeout"));
                } else {
                    // The retry pause is split into one-second sleeps with a stop check before
                    // each. countSleep uses integer division, so a constant of 30000 gives 30
                    // sleeps, and a value below 1000 gives no sleep at all.
                    final int sleepTime = 1000;
                    final int countSleep = CommonConstants.RETRY_WAIT_NEW_RESOURCE / sleepTime;
                    // sleep in short steps so a stop request is noticed
                    for (int count = 1; count <= countSleep; count++) {
                        if (request.getContext().isStopped()) {
                            return RunJobObjectActionResponse.stopped();
                        }
                        Thread.sleep(sleepTime);
                    }
                    // Checked again after the last sleep so that a stopped job does not go on to
                    // refresh devices.
                    if (request.getContext().isStopped()) {
                        return RunJobObjectActionResponse.stopped();
                    }

                    // If the drive vid is unset or does not resolve, the device passed is null,
                    // and refreshDevice then runs a full synchronous discovery of drives and
                    // libraries.
                    refreshDevice(job, InventoryUtils.<TapeDevice> get(gr, executionOrderState.getDriveVid()));
                    sourceCartridge = gr.reattach(sourceCartridge);
                    // A cartridge that is still offline, or missing after the refresh, keeps the
                    // loop waiting for insertion.
                    if (sourceCartridge == null || sourceCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                        // remain in WAITING_INSERT_TAPE state
                        waitingReason = JobExecutionStep.WAITING_REASON.WAITING_INSERTED_TAPE;
                    } else {
                        final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(sourceCartridge).getType();
                        LockResult lockResult = executionOrderState.getLockResult(hasTypeId, sourceCartridge.getId());
                        if (lockResult != null) {
                            waitingReason = null;
                        } else {
                            // Each retry replaces lockCartridge, so only the last attempt's
                            // container is stored; it stays null when a recorded lock result was
                            // found.
                            lockCartridge = tapeCartridgeService.lockExclusive(sourceCartridge, lockOwner, lockReason);
                            waitingReason = lockCartridge.areAllGranted() ? null : JobExecutionStep.WAITING_REASON.TAPE_CARTRIDGE_BUSY;
                        }
                    }
                }
            }

            // Runs even when no wait happened, so the step always leaves this method marked as not
            // waiting.
            jobExecutionStepService.markNotWaiting(step);

            executionOrderState.setLocks(lockCartridge);
            executionOrderState.setTapeCartridge(sourceCartridge);

            // Runs only when a drive was already chosen; it checks that the cartridge's current
            // container matches that choice.
            if (executionOrderState.getDriveVid() != null) {
                TapeCartridgeContainer currentLocation = tapeService.getCartridgeCurrentLocation(sourceCartridge);
                // drive case
                if (!(currentLocation instanceof TapeLibrarySlot)) {
                    final Drive drive = InventoryUtils.<Drive> get(gr, executionOrderState.getDriveVid());
                    if (!currentLocation.equals(drive)) {
                        // the cartridge is not in the selected drive: reset it so that another one gets selected
                        if (drive instanceof TapeDrive) {
                            // standalone drive: reset the device as well
                            executionOrderState.setDeviceVid(null);
                            // In both branches the drive vid is cleared, so
                            // selectAndLockSourceTapeDrive will not return early and will choose a
                            // drive again.
                            executionOrderState.setDriveVid(null);
                        } else {
                            executionOrderState.setDriveVid(null);
                        }
                    }
                }
            }

            alerter.l7info(Options.prefixedBy(sourceCartridge),
                    "services.tape.job.lock.cartridge.succeeded");
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.lock.cartridge.failed"));
        }
    }

    /**
     * A null device triggers synchronous discovery of all drives and libraries and then returns.
     * Otherwise only that device is refreshed, and a refresh failure is not rethrown: it raises an
     * EventJoex2 alarm with a reason and is logged, so the wait loop goes on retrying.
     */
    protected void refreshDevice(Job job, TapeDevice device) throws TapeDriveServiceException, TapeLibraryServiceException {
        if (device == null) {
            //synch discover all drives and libraries
            tapeDriveService.discoverAll(DiscoverAllTapeDriveRequest.createSyncRequest(true, job));
            tapeLibraryService.discoverAll(DiscoverAllTapeLibraryRequest.createSyncRequest(job));
            return;
        }
        try {
            tapeService.getTapeDeviceJobServiceIntegration(device).refreshDeviceBeforeJobRun(job, device);
        } catch (Throwable t) {
            // Reason priority: a DuplicateOperationException root cause gives the refresh-lock
            // message; otherwise the device's exclusive-lock reason is used; the generic refresh
            // failure text is used only when that is null.
            Throwable rootException = Utils.getRootCause(t);
            String reason = tapeService.getLockedExclusiveReason(device);
            if (rootException instanceof DuplicateOperationException) {
                reason = Lang.get("services.tape.device.lock.refresh");
            }
            if (reason == null) {
                reason = Lang.get("services.tape.job.refresh.tape.device.reason.failed");
            }

            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                    new EventJoex2(job, device, reason));

            alerter.l7error(Options.prefixedBy(device), "services.tape.job.refresh.tape.device.failed");
            alerter.error(t);
        }
    }

    /**
     * Keeps a drive already chosen in the parent state. Otherwise it looks up the device for the
     * state's cartridge and passes the request to the standalone-drive or library selection. Any
     * Throwable, including an unsupported device kind, resets prepared resources and returns a
     * failure.
     */
    protected RunJobObjectActionResponse selectAndLockSourceTapeDrive(RunJobObjectActionRequest request) {
        try {
            final JobRunContext context = request.getParentContext();
            final TapeCartridgeExecutionOrderState executionOrderState = getJobTapeActionState(context);
            final Drive sourceDrive = InventoryUtils.get(gr, executionOrderState.getDriveVid());
            if (sourceDrive != null) {
                return RunJobObjectActionResponse.succeeded();
            }
            // Relies on lockSourceCartridge having stored the cartridge in the parent state; a
            // null cartridge throws here and ends in the catch.
            final TapeDevice sourceDevice = tapeService.getSourceDevice(executionOrderState.getTapeCartridge().getId());

            if (tapeService.isStandaloneDrive(sourceDevice)) {
                return selectAndLockTapeStandaloneDrive(request);
            }
            if (tapeService.isLibrary(sourceDevice)) {
                return selectAndLockByLibrary(request);
            }

            // Thrown for a device that is neither a standalone drive nor a library, so the catch
            // reports a selection failure.
            throw new FeatureNotSupportedException("Target backup location not supported");
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.select.standalone.drive.failed"));
        }
    }

    /**
     * Chooses a library drive in this order of preference: the drive already holding the
     * cartridge, then the lowest empty drive, then the lowest occupied drive. It uses the same
     * lock owner and lock reason as the cartridge lock. Exceptions, including a ClassCastException
     * when the source device is not a TapeLibrary, reach the caller.
     */
    @Override
    public TapeLibraryDrive findAndLockTapeLibraryDrive(final RunJobObjectActionRequest request) throws Exception {
        final Job job = request.getParentContext().getJob();
        final TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(request.getParentContext());
        // The cartridge is fetched again by the id held in the state, and that result is used for
        // the device and drive lookups below.
        final TapeCartridge sourceCartridge = tapeCartridgeService.getById(tapeCartridgeState.getTapeCartridge().getId());
        final LockOwner lockOwner = LockOwner.create(job);
        final LockingConstants.LOCK_REASON lockReason = job.isRecoveryTapeBackupToRepository() ? LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE
                : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
        final TapeLibrary tapeLibrary = (TapeLibrary) tapeService.getSourceDevice(sourceCartridge.getId());

        // A cartridge already inside a drive is read there, so that drive is tried first and no
        // move is needed.
        final TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(sourceCartridge);
        if (drive != null) {
            return tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
        }
        // search the lowest empty drive
        final TapeLibraryDrive lockedDrive = findAndLockLowestEmptyTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner,
                lockReason);
        // Null means no empty drive could be locked, so the search falls through to occupied
        // drives.
        if (lockedDrive != null) {
            return lockedDrive;
        }
        // search the lowest occupied drive
        return findAndLockLowestOccupiedTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
    }

}
