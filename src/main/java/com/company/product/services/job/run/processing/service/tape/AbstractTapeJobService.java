/*
 * Gives tape job runs a shared set of steps. These steps lock a standalone drive or a library
 * drive, polling until a timeout; pick and load transporters; allocate bandwidth; load the chosen
 * cartridge into the drive; and release these resources again. The steps pass data through one
 * TapeCartridgeExecutionOrderState kept in the parent run context, which holds the chosen device,
 * drive and cartridge, the locks, the transporter load result, the bandwidth request UUID and the
 * cartridge read operation id. Subclasses supply findAndLockTapeLibraryDrive, which the library
 * polling loop calls on each attempt. Further helpers map storage to plugin types and
 * transporters, email about waiting for tapes, and record cartridge read activities.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex34;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.AbstractTapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Common service for tape job processing
 */
public abstract class AbstractTapeJobService
{
    /**
     * Job alerter used by every step for progress messages, alarms on drive timeouts and logging
     * of caught exceptions.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected JobExecutionService jobExecutionService;

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeLibraryService tapeLibraryService;

    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;

    @Autowired
    protected TapeDriveService tapeDriveService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected TapeBackupService tapeBackupService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected LockService lockService;

    /**
     * Private, so it is reachable only through notifyToEmail; subclasses send waiting notices by
     * calling that method.
     */
    @Autowired
    private EmailService emailService;

    /**
     * Used only by getLatestAlarm, which asks it first for an alarm tied to a cartridge and then
     * for one tied to a source vid.
     */
    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Allocates bandwidth and cleans it up under the request UUID stored in the tape state;
     * allocateBandwidth creates that UUID and both reset methods release it.
     */
    @Autowired
    protected JobRunAllocateBandwidthService jobRunAllocateBandwidthService;


    /**
     * Chooses the drive from the job type: for backup copy to tape, the device vid already in the
     * state; otherwise the source device of the state's cartridge. It then polls for an exclusive
     * lock. Results are stopped when the run stops or leaves its schedule window, failed without
     * retry after the wait timeout, or succeeded with the drive recorded in the state.
     */
    protected RunJobObjectActionResponse selectAndLockTapeStandaloneDrive(RunJobObjectActionRequest request) throws Throwable
    {
        DateTime waitingStep = DateTime.now();

        // The parent context holds the shared tape state and is used for the stop and schedule
        // checks; the child context supplies the job, the source object and the execution step.
        JobRunContext context = request.getParentContext();
        Job job = request.getContext().getJob();

        SourceObject sourceObject = request.getContext().getSourceObject();
        // Used only to fill the timeout alarm below, so the source backup is resolved up front
        // even when the lock is granted at once.
        BackupObject sourceBo = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());

        TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(context);
        // Makes the same choice as getSelectedTapeDevice, but casts the result to TapeDrive
        // because this path locks a single drive directly.
        TapeDrive tapeDrive = (TapeDrive) (job.isBackupCopyToTape() ? InventoryUtils.get(gr, getJobTapeActionState(context).getDeviceVid()) : tapeService.getSourceDevice(getJobTapeActionState(context).getTapeCartridge().getId()));

        LockOwner lockOwner = LockOwner.create(job);
        LockingConstants.LOCK_REASON lockReason = tapeService.getLockReason(job);

        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.job.select.standalone.drive.start");
        // First attempt; if every lock in the container is granted, the loop below is skipped
        // entirely.
        LockContainer locks = tapeDriveService.lockExclusive(tapeDrive, lockOwner, lockReason);

        boolean wait = !locks.areAllGranted();
        final long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
        // The step from the child context is passed through gr.reattach, and every later update
        // keeps the step object that markWaiting returns.
        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
        while (wait)
        {
            // The waiting start is recorded only on the first refusal, so the timeout counts from
            // then and is not reset by later retries.
            if (step.getStartedWaiting() == null)
            {
                step = jobExecutionStepService.markWaiting(step, JobExecutionStep.WAITING_REASON.DRIVE_BUSY, InventoryTypeService.toVid(tapeDrive), new DateTime(), waitTimeout);
            }

            // Checked before the timeout so that a run that was stopped or has passed its
            // scheduled end reports stopped, not failed.
            if ((context.isStopped() || !context.isScheduleEndTimeInLimits()))
                return RunJobObjectActionResponse.stopped();

            // Example: waiting began at t=0 and the timeout is 600000 ms. The first loop pass
            // whose check runs at or after 600000 ms elapsed fails the step. Because the check
            // comes before the sleep, the real wait can exceed the timeout by up to one sleep
            // period.
            if (new DateTime().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout)
            {
                // Raises an error alarm carrying the job, the source backup and the timeout, then
                // fails with setCanRetry(false) so the drive search is not repeated.
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex34(job, "common.copy", sourceBo, "common.backup", waitTimeout));
                return RunJobObjectActionResponse.failed().setReason(Lang.get("services.tape.job.select.standalone.drive.timeout")).setCanRetry(false);
            }
            // The retry delay is split into 1000 ms sleeps so a stop is seen within about a
            // second. If RETRY_WAIT_NEW_RESOURCE were 30000, that would be 30 sleeps; integer
            // division drops any remainder below 1000 ms.
            int sleepTime = 1000;
            int countSleep = CommonConstants.RETRY_WAIT_NEW_RESOURCE / sleepTime;
            for (int count = 1; count <= countSleep; ++count)
            {
                // This checks the child context's stop flag, while the loop head checks the
                // parent's stop flag and schedule limits.
                if (request.getContext().isStopped())
                    return RunJobObjectActionResponse.stopped();
                Thread.sleep(sleepTime);
            }
            // Asks again for the same exclusive lock, and the new container replaces the refused
            // one in locks.
            locks = tapeDriveService.lockExclusive(tapeDrive, lockOwner, lockReason);
            wait = !locks.areAllGranted();
        }

        // mark the drive which will be used
        tapeCartridgeState.setDeviceVid(InventoryTypeService.toVid(tapeDrive));
        // For a standalone drive, device vid and drive vid both name the same drive, so later
        // steps that read either one resolve to it.
        tapeCartridgeState.setDriveVid(InventoryTypeService.toVid(tapeDrive));
        // The stored container is what resetPreparedResources later unlocks, so the drive stays
        // held until a reset.
        tapeCartridgeState.setLocks(locks);
        // Clears the waiting mark; this runs even when the lock was granted at once and the step
        // never waited.
        jobExecutionStepService.markNotWaiting(step);

        // The reported time runs from method entry, so it includes any time spent waiting for the
        // drive.
        alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.job.select.standalone.drive.succeeded", RenderingUtils.prettySeconds(waitingStep, DateTime.now()));
        return RunJobObjectActionResponse.succeeded();
    }


    /**
     * Takes a shared lock on the library, stores it in the state, then hands drive selection to
     * selectAndLockTapeLibraryDrive. The response of that call is returned unchanged.
     */
    protected RunJobObjectActionResponse selectAndLockByLibrary(RunJobObjectActionRequest request) throws Throwable
    {
        JobRunContext context = request.getParentContext();
        Job job = request.getContext().getJob();

        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(context);
        // For backup copy jobs this reads the device vid already in the state, so that vid must
        // name the library before this step runs.
        TapeLibrary library = (TapeLibrary) getSelectedTapeDevice(job, tapeJobState);

        // lock the library (please note, only in SHARED mode)
        LockContainer locks = tapeLibraryOperationService.lockShared(library, LockOwner.create(job),
                job.isRecoveryTapeBackupToVm() ? LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE : LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
        // Keeping the library lock in the state lets resetPreparedResources release it together
        // with the drive lock taken next.
        tapeJobState.setLocks(locks);

        RunJobObjectActionResponse response = selectAndLockTapeLibraryDrive(request);
        // The library vid is written as the device only when a drive was obtained; a stopped or
        // timed-out selection leaves the device vid as it was.
        if (response.isOk())
            tapeJobState.setDeviceVid(InventoryTypeService.toVid(library));

        return response;
    }


    /**
     * Uses the same polling scheme as the standalone method, but each attempt is the subclass's
     * findAndLockTapeLibraryDrive, and null means no drive could be locked yet. Recording the
     * chosen drive vid and locks is left to that attempt; the helper
     * tryToLockAndSelectTapeLibraryDrive does this. Returns stopped, failed without retry after
     * the timeout, or succeeded.
     */
    protected RunJobObjectActionResponse selectAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Throwable
    {
        DateTime waitingStep = DateTime.now();

        JobRunContext context = request.getParentContext();
        Job job = request.getContext().getJob();

        SourceObject sourceObject = request.getContext().getSourceObject();
        BackupObject sourceBo = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());

        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(context);
        // Used here only to prefix log messages; the actual drive choice happens inside
        // findAndLockTapeLibraryDrive.
        TapeLibrary library = (TapeLibrary) getSelectedTapeDevice(job, tapeJobState);

        alerter.l7info(Options.prefixedBy(library), "services.tape.job.select.library.drive.start");

        final long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
        // First attempt before the loop; a non-null result skips the waiting entirely.
        TapeLibraryDrive drive =  findAndLockTapeLibraryDrive(request);

        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
        while (drive == null)
        {
            // No device vid is passed because the step waits for any free drive in the library,
            // not a specific one.
            if (step.getStartedWaiting() == null)
                step = jobExecutionStepService.markWaiting(step, JobExecutionStep.WAITING_REASON.DRIVE_BUSY, null, new DateTime(), waitTimeout);

            // Stop and schedule checks run before the timeout check, so a stopped run is reported
            // as stopped.
            if (context.isStopped() || !context.isScheduleEndTimeInLimits())
                return RunJobObjectActionResponse.stopped();

            if (new DateTime().getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout)
            {
                // The alarm and failure response are the same as in the standalone path, including
                // setCanRetry(false).
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex34(job, "common.copy", sourceBo, "common.backup", waitTimeout));
                return RunJobObjectActionResponse.failed().setReason(Lang.get("services.tape.job.select.standalone.drive.timeout")).setCanRetry(false);
            }
            int waitTime = 1000;
            // Sleeps in 1000 ms slices for RETRY_WAIT_NEW_RESOURCE / 1000 passes, checking the
            // child context's stop flag before each sleep.
            int countWait = CommonConstants.RETRY_WAIT_NEW_RESOURCE / waitTime;
            for (int count = 1; count <= countWait; ++count)
            {
                if (request.getContext().isStopped())
                    return RunJobObjectActionResponse.stopped();
                Thread.sleep(waitTime);
            }
            // Each retry calls the subclass again, so it can pick a different drive than before.
            drive = findAndLockTapeLibraryDrive(request);
        }

        // Clears the waiting mark before logging success; this also runs when the first attempt
        // succeeded.
        jobExecutionStepService.markNotWaiting(step);

        alerter.l7info(Options.prefixedBy(library), "services.tape.job.select.library.drive.succeeded", drive, RenderingUtils.prettySeconds(waitingStep, DateTime.now()));
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Subclasses choose and lock a library drive here. They must return null when nothing could be
     * locked, because selectAndLockTapeLibraryDrive keeps polling until the result is non-null.
     * The two find helpers and tryToLockAndSelectTapeLibraryDrive below are building blocks for
     * this.
     */
    protected abstract TapeLibraryDrive findAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws Throwable;


    /**
     * Returns the locked drive, or null when the library reports no empty drives or every lock is
     * refused. Example: empty drives with indexes 3, 1 and 2, where drive 1 is held by another
     * job, are tried as 1 (refused), then 2 (granted), and drive 2 is returned.
     */
    protected TapeLibraryDrive findAndLockLowestEmptyTapeLibraryDrive(TapeCartridgeExecutionOrderState tapeCartridgeState, TapeLibrary tapeLibrary, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException
    {
        // try the empty drives in index order, lock the first one available
        List<TapeLibraryDrive> drives = tapeLibraryService.getEmptyDrives(tapeLibrary).stream()
                .sorted(Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex))
                .collect(Collectors.toList());
        TapeLibraryDrive lockedDrive = null;
        for (TapeLibraryDrive drive : drives)
        {
            // A drive that getEmptyDrives returned but that still reports an inserted cartridge is
            // passed over, not locked.
            if (drive.getInsertedCartridge() != null)
                continue;

            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
            if (lockedDrive != null)
                break;
        }
        return lockedDrive;
    }

    /**
     * Same walk as the empty-drive helper but over occupied drives and without the cartridge
     * check. Returns null when there are none or all are refused. Example: occupied drives 2 and 0
     * are tried as 0 then 2.
     */
    protected TapeLibraryDrive findAndLockLowestOccupiedTapeLibraryDrive(TapeCartridgeExecutionOrderState tapeCartridgeState , TapeLibrary tapeLibrary, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException
    {
        // try the occupied drives in index order, lock the first one available
        List<TapeLibraryDrive> drives = tapeLibraryService.getOccupiedDrives(tapeLibrary).stream()
                .sorted(Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex))
                .collect(Collectors.toList());
        TapeLibraryDrive lockedDrive = null;
        for (TapeLibraryDrive drive : drives)
        {
            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, drive, lockOwner, lockReason);
            if (lockedDrive != null)
                break;
        }
        return lockedDrive;
    }

    /**
     * Requests an exclusive lock on one drive. Only when all locks are granted does it record the
     * drive vid and store the container, so callers need only test for null. A refusal leaves the
     * state untouched.
     */
    protected TapeLibraryDrive tryToLockAndSelectTapeLibraryDrive(TapeCartridgeExecutionOrderState tapeCartridgeState, TapeLibraryDrive drive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException
    {
        LockContainer lockLibraryDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, lockOwner, lockReason);
        if (lockLibraryDrive.areAllGranted())
        {
            tapeCartridgeState.setDriveVid(InventoryTypeService.toVid(drive));
            tapeCartridgeState.setLocks(lockLibraryDrive);
            return drive;
        }
        return null;
    }

    /**
     * Every step reads and writes this one state object in the parent context, which is how
     * selections made by one step reach later steps.
     */
    protected TapeCartridgeExecutionOrderState getJobTapeActionState(JobRunContext context)
    {
        return context.getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * Resolves the target storage from the child context's source object; the overload below does
     * the same for a source object the caller already has.
     */
    protected TargetTapeBackupStorage getTargetTapeBackupStorage(RunJobObjectActionRequest request)
    {
        SourceObject sourceObject = request.getContext().getSourceObject();
        return InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
    }

    protected TargetTapeBackupStorage getTargetTapeBackupStorage(SourceObject sourceObject)
    {
        return InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
    }

    protected BackupObject getTargetBackupObject(String targetBoVid)
    {
        // A null vid returns null without any lookup.
        return (targetBoVid == null) ? null : InventoryUtils.get(gr, targetBoVid);
    }

    protected TapeCartridge getCurrentTargetTapeCartridgeInJobContext(RunJobObjectActionRequest request)
    {
        // Reads the cartridge chosen for the run from the shared state and passes it through
        // gr.reattach before returning it.
        return gr.reattach(getJobTapeActionState(request.getParentContext()).getTapeCartridge());
    }

    protected TapeCartridge getTargetTapeCartridge(BackupObject targetBo)
    {
        // A null backup object returns null; otherwise the answer is the last cartridge the
        // cartridge service links to that backup object.
        return targetBo == null ? null : tapeCartridgeService.getLastCartridgeByBo(targetBo);
    }

    /**
    * Helper method to reset selected tape resources
    * @param request the job object action request
    */
    public void resetPreparedResources(RunJobObjectActionRequest request)
    {
        // Full release: clears the cartridge, device and drive from the state, unlocks every
        // stored lock, removes the transporter load and bandwidth, and drops the bandwidth UUID.
        // moveTapeCartridge and selectAndLockTransporters call it when they fail.
        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(request.getParentContext());
        tapeJobState.setTapeCartridge(null);
        tapeJobState.setDeviceVid(null);
        tapeJobState.setDriveVid(null);

        // Unlock comes before clearLocks; clearing first would drop the containers while their
        // locks were still held.
        lockService.unlock(tapeJobState.getLocks());
        tapeJobState.clearLocks();

        removeTransporterLoad (request);
        // removeAllocatedBandwidth reads the UUID from the state, so the UUID is set to null only
        // after that call.
        removeAllocatedBandwidth(request);
        tapeJobState.setBandwidthAllocationRequestUuid(null);
        alerter.l7info("services.tape.job.reset.selected.resources");
    }


    /**
     * Helper method to reset selected tape resources when the cartridge is full,
     * keeping only the cartridge locks
     * @param request the job object action request
     */
    public void resetPreparedResourcesOnCartridgeFull(RunJobObjectActionRequest request) {
        // Unlike the full reset, cartridge locks survive here, so the job keeps its cartridge
        // reserved while device, drive, transporter and bandwidth are released.
        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(request.getParentContext());
        tapeJobState.setTapeCartridge(null);
        tapeJobState.setDeviceVid(null);
        tapeJobState.setDriveVid(null);

        // The lock results are taken out of the stored container one by one to find which object
        // each lock is on.
        List<LockResult> locks = tapeJobState.getLocks().getLocks();

        final List<LockResult> keepLocks = new ArrayList<>();
        for (LockResult lock : locks)
        {
            // Each lock's type and id form a vid that is resolved to the locked object. Example:
            // locks on a library, a drive and a cartridge result in the library and drive being
            // unlocked and only the cartridge lock being kept.
            Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, InventoryTypeService.toVid(lock.getType(), lock.getId()));
            if (identifiable instanceof TapeCartridge)
                keepLocks.add(lock);
            else
                lockService.unlock(lock);
        }

        // The state's container is rebuilt from the kept results, taking the blocking-lock info
        // from the first of them; with no cartridge lock, the state is left without locks.
        tapeJobState.clearLocks();
        if (!keepLocks.isEmpty())
            tapeJobState.setLocks(new LockContainer(keepLocks, keepLocks.get(0).getFirstBlockingLockInfo()));

        removeTransporterLoad(request);
        // Bandwidth cleanup runs only when a request UUID is recorded, and the UUID is then
        // cleared so a second call does nothing.
        if (tapeJobState.getBandwidthAllocationRequestUuid() != null) {
            jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, tapeJobState.getBandwidthAllocationRequestUuid());
            tapeJobState.setBandwidthAllocationRequestUuid(null);
        }

    }


    /**
     * Helper method to remove transporter loads and locks
     * @param request The job Object Action Request
     *
     */
    public void removeTransporterLoad(RunJobObjectActionRequest request)
    {
        // Releases transporter resources: removes the registered load and cancels its waiting
        // request, unlocks any transporter lock containers held in the child context, unregisters
        // the job run, and clears the has-all-resources flag. Missing data is skipped, so this can
        // run after a partial setup.
        Job job = gr.reattach(request.getContext().getJob());
        TapeCartridgeExecutionOrderState tapeJobState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);

        if (tapeJobState.getLoadResult() != null)
        {
            LoadResult loadResult = tapeJobState.getLoadResult();

            if (loadResult != null)
            {
                // The request id comes from the load result saved by selectAndLockTransporters; it
                // is used both to remove the assigned load and to cancel a request that is still
                // waiting.
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
                transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
            }
        }

        // Cleared even when no load was recorded, so the state never points at a removed load.
        tapeJobState.setLoadResult(null);

        // The transporter lock response is looked up in the child context, unlike the tape state,
        // which lives in the parent.
        SelectAndLockTransportersResponse lockTransportersResponse = request.getContext().getActionState(SelectAndLockTransportersResponse.class);
        if (lockTransportersResponse != null && lockTransportersResponse.getLockContainers() != null)
            lockTransportersResponse.getLockContainers().forEach(transporterService::unlock);
        // Unregistering comes after the unlocks and is done even when no load result or lock
        // response was found.
        transporterService.unregisterJobRun(job);

        // Clears the flag that reselectAndLockTransporterLoad sets, so the state no longer claims
        // a complete set of resources.
        getTapeState(request).setHasAllResourcesForJob(false);

        alerter.l7info("services.tape.job.removed.transporter.loads");
    }


    /**
     * Loads the selected cartridge into the selected drive, using the integration of the device
     * the cartridge is assigned to, with the job's lock owner and lock reason. Any throwable is
     * logged, all prepared resources are released, and a failed response is returned.
     */
    protected RunJobObjectActionResponse moveTapeCartridge(RunJobObjectActionRequest request)
    {
        try
        {
            Job job = request.getParentContext().getJob();
            TapeCartridgeExecutionOrderState tapeCartridgeState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);

            TapeCartridge currentCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            TapeDevice currentDevice = tapeService.getTapeDeviceByAssignedCartridge(currentCartridge);
            // The drive vid was written by drive selection; this step relies on that having
            // succeeded first.
            Drive currentDrive = (Drive) InventoryUtils.get(gr, tapeCartridgeState.getDriveVid());
            tapeService.getTapeDeviceJobServiceIntegration(currentDevice).loadCartridge(job, currentCartridge, currentDrive, LockOwner.create(request.getContext().getJob()), tapeService.getLockReason(job));
            return RunJobObjectActionResponse.succeeded();
        }
        catch (Throwable t)
        {
            alerter.error(t);

            // release the prepared resources
            resetPreparedResources(request);
            // If the message is present, it is appended in parentheses right after the translated
            // text, e.g. message "busy" gives the translated text followed by "(busy)"; a null
            // message gives the translated text alone.
            String failedReason = Lang.get("services.tape.job.move.tape.cartridge.failed.reason") + ((t.getMessage() != null) ? "(" + t.getMessage() + ")" : "" );

            return RunJobObjectActionResponse.failed(failedReason);
        }
    }

    /**
     * Registers the job run for this source object, keeps the load result in the state, builds a
     * load for the source and target transporters, and waits for assignment. SATISFIED stores the
     * response and reports the hosts used; STOPPED or CANCELLED returns stopped; any other result
     * fails without retry. A throwable also resets all prepared resources and fails without retry.
     */
    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request)
    {
        try
        {
            DateTime waitingStep = DateTime.now();
            Job job = request.getParentContext().getJob();

            SourceObject sourceObject = request.getContext().getSourceObject();
            TapeCartridgeExecutionOrderState tapeJobState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            TapeDevice device = getSelectedTapeDevice(job, tapeJobState);

            alerter.l7info(Options.prefixedBy(device), "services.tape.job.select.transporters.start");
            List<RequestDescription> requestDescriptions = new ArrayList<>();
            requestDescriptions.add(new RequestDescription(sourceObject.getName(), sourceObject.getId()).setVid(InventoryTypeService.toVid(sourceObject)));
            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);
            // Only one request description was sent, so the first entry of the response list is
            // taken as its load result.
            LoadResult loadResult = response.getList().get(0);

            // Saved before assignment so that the reset in the catch block can remove this load
            // and cancel its request if a later step throws.
            tapeJobState.setLoadResult(loadResult);

            Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();
            // A two-slot array lets the lambda hand values out: slot 0 holds the source host id,
            // slot 1 the target host id.
            Long usedTransporters[] = new Long[2];

            // Transporter lookups run inside gr.read; the lambda fills loadMap and
            // usedTransporters declared outside it.
            gr.read(() ->
            {
                TransporterHost sourceTransporter = getSourceTransporter(request);
                TransporterHost targetTransporter = getTargetTransporter(request);
                int diskCount = 1; // hardcoded value 1

                // Each host gets one GENERIC_TASK unit. The target is skipped if it already has a
                // load under this request id. When source and target are the same host, both puts
                // use one key, so that host is asked for one unit, not two.
                loadMap.put(sourceTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                if (!transporterService.isAssignedLoad(loadResult.getRequestId(), targetTransporter.getId()))
                    loadMap.put(targetTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                usedTransporters[0] = sourceTransporter.getId();
                usedTransporters[1] = targetTransporter.getId();
            });

            // The job object is reported as waiting before the assignment call, since that call
            // only returns once it has a result.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(new AssignTransporterJobLoadRequest(loadResult, loadMap, false, null));
            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();

            if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED)
            {
                if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED || loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED)
                {
                    return RunJobObjectActionResponse.stopped();
                } else
                {
                    String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.not.satisfied", loadResponseResult);
                    return RunJobObjectActionResponse.failed().setCanRetry(false).setReason(reason);
                }
            } else
            {
                // The assignment response is added to the child context, where later steps can
                // fetch it by type.
                request.getContext().addActionState(loadResponse);
                request.getJobObjectRunListener().reportUsedTransporters(usedTransporters[0], usedTransporters[1]);
                alerter.l7info(Options.prefixedBy(device), "services.tape.job.select.transporters.finished", RenderingUtils.prettySeconds(waitingStep, DateTime.now()));
                return RunJobObjectActionResponse.succeeded();
            }
        }
        catch (Throwable t)
        {
            alerter.error(t);
            resetPreparedResources(request);

            // Failures here are not retried; the resources taken so far were already released by
            // the reset above.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }


    /**
     * Helper method to allocate bandwidth
     * @param request The job Object Action Request
     *
     */
    protected RunJobObjectActionResponse allocateBandwidth(RunJobObjectActionRequest request)
    {
        // The UUID is built from the parent and child contexts and saved before allocation runs,
        // so both reset methods can release it by the same id even if run fails.
        TapeCartridgeExecutionOrderState tapeJobState = getJobTapeActionState(request.getParentContext());
        String requestUuid = JobRunAllocateBandwidthService.createRequestUuid(request.getParentContext(), request.getContext());
        tapeJobState.setBandwidthAllocationRequestUuid(requestUuid);
        return jobRunAllocateBandwidthService.run(request, requestUuid);
    }


    /**
     * Helper method to remove allocated bandwidth
     * @param request The job Object Action Request
     *
     */
    protected RunJobObjectActionResponse removeAllocatedBandwidth(RunJobObjectActionRequest request)
    {
        TapeCartridgeExecutionOrderState tapeJobState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        // Passes whatever UUID the state holds; resetPreparedResources calls this without checking
        // for null, while the cartridge-full reset checks first.
        return jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, tapeJobState.getBandwidthAllocationRequestUuid());
    }


    protected TapeCartridgeExecutionOrderState getTapeState(RunJobObjectActionRequest request)
    {
        // Same lookup as getJobTapeActionState, but starting from the request.
        return request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * Source host: for a backup in a repository, that repository's transporter, or for a federated
     * repository the host found from the source savepoint. For a backup without a repository, the
     * transporter assigned to the device of the cartridge in the state.
     */
    private TransporterHost getSourceTransporter(RunJobObjectActionRequest request) throws Exception
    {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        BackupObject sourceBo = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());
        BackupRepository br = gr.reattach(sourceBo).getRepository();
        if (br != null)
        {
            if (br.isFederatedRepository())
                return getSourceTransporterOfFederatedRepository(request);
            return gr.reattach(br.getTransporterHost());
        } else
        {
            // The cartridge lookup runs inside gr.readAndReturn, and the unchecked cast hands the
            // host back as the closure's T.
            return gr.readAndReturn(new ExecuteAndReturnClosure()
            {
                @Override
                public <T> T execute() throws Exception
                {
                    TapeCartridge tapeCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
                    return (T) gr.reattach(tapeCartridge.getDevice().getAssignedTransporter());
                }
            });
        }
    }

    private TransporterHost getSourceTransporterOfFederatedRepository(RunJobObjectActionRequest request)
    {
        FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);
        // Uses the repository id the federated copy state records on its source savepoint, not the
        // repository of the backup object.
        return gr.get(BackupRepository.class, backupCopyState.getSourceSavepoint().getActualRepositoryId()).getTransporterHost();
    }

    /**
     * Target host: a repository target uses its transporter, or for a federated repository the
     * host of the copy state's target repository. A tape target uses the transporter assigned to
     * the device chosen in the tape state; any other storage throws FeatureNotSupportedException
     * with the storage name.
     */
    private TransporterHost getTargetTransporter(RunJobObjectActionRequest request)
    {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        Storage storage = (Storage) InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        if (storage instanceof BackupRepository)
        {
            if (((BackupRepository) storage).isFederatedRepository())
                return getTargetTransporterOfFederatedRepository(request);
            return ((BackupRepository) storage).getTransporterHost();
        }

        if (storage instanceof TargetTapeBackupStorage)
        {
            // Reads the device vid from the shared state, so the device must be chosen before
            // transporters are selected.
            TapeDevice tapeDevice = (TapeDevice) InventoryUtils.get(gr, getTapeState(request).getDeviceVid());
            return tapeDevice.getAssignedTransporter();
        }
        throw new FeatureNotSupportedException("unsupported storage: " + storage.getName());
    }

    private TransporterHost getTargetTransporterOfFederatedRepository(RunJobObjectActionRequest request)
    {
        FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);
        return backupCopyState.getTargetRepository().getTransporterHost();
    }

    /**
     * Sends an email telling that the job is waiting for a tape, if email notifications are enabled
     *
     * @param job           - the waiting job
     * @param sourceObject  - the source object
     * @param waitingReason - selects the subject and body of the email
     */
    public void notifyToEmail(Job job, SourceObject sourceObject, JobExecutionStep.WAITING_REASON waitingReason)
    {
        try
        {
            // Mail goes out only when email is configured and the setting is true; it defaults to
            // false when unset.
            boolean canSendMail = emailService.isConfigured() && settingsService.getBooleanValue("system.tape.job.email.wait.for.timeout", false);
            if (canSendMail)
            {
                String jobName = job.getName();
                String subject;
                String message;

                // Any reason other than WAITING_INSERTED_TAPE, including the explicit
                // WAITING_NEW_TAPE case, uses the new-tape subject and body.
                switch (waitingReason)
                {
                    case WAITING_NEW_TAPE:
                        subject = Lang.get("services.tape.wait.new.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.new.tape.body", jobName);
                        break;
                    case WAITING_INSERTED_TAPE:
                        subject = Lang.get("services.tape.wait.inserted.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.inserted.tape.body", jobName);
                        break;
                    default:
                        subject = Lang.get("services.tape.wait.new.tape.subject", jobName);
                        message = Lang.get("services.tape.wait.new.tape.body", jobName);
                        break;
                }

                // Recipients come from the job report list, falling back to the general recipient
                // list only when the job report setting is null.
                SendEmailRequest smr = new SendEmailRequest()
                                               .setMessage(message)
                                               .setSubject(subject)
                                               .setTo(Optional.ofNullable(settingsService.getValue("system.email.job.report.recipient.list")).orElse(settingsService.getValue("system.email.recipient.list")));
                emailService.sendEmail(smr);
            }
        } catch (Throwable t)
        {
            // Any throwable, including a null waiting reason in the switch, is logged here and
            // never reaches the caller.
            alerter.l7error("services.tape.job.email.notification.failed", Utils.getDescription(t));
            alerter.error(t);
        }
    }

    /**
     * Get a plugin type BackupDataStorage
     *
     * @param backupObjectStorage a backup repository or a tape cartridge
     * @return the plugin backup data storage
     * @throws FeatureNotSupportedException for any other storage
     */
    public PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) throws Exception
    {
        // Repositories are converted directly; a cartridge is converted by the integration of the
        // device it is assigned to; any other storage throws.
        if (backupObjectStorage instanceof BackupRepository)
            return PluginDtoHelperService.toPluginType(backupObjectStorage, false);

        if (backupObjectStorage instanceof TapeCartridge)
        {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeService.getTapeDeviceJobServiceIntegration(tapeDevice).getPluginBackupDataStorage(tapeCartridge);
        }

        throw new FeatureNotSupportedException("Backup object storage unsupported");
    }

    /**
     * Get the transporter where the data storage is connected.
     *
     * @param backupObjectStorage a backup repository or a tape cartridge
     * @return the transporter host of the repository or of the cartridge's tape device
     * @throws FeatureNotSupportedException for any other storage
     */
    public TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage) throws Exception
    {
        // A repository gives its own transporter; a cartridge gives the transporter assigned to
        // the device that holds it.
        if (backupObjectStorage instanceof BackupRepository)
            return ((BackupRepository) backupObjectStorage).getTransporterHost();

        if (backupObjectStorage instanceof TapeCartridge)
        {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeDevice.getAssignedTransporter();
        }

        throw new FeatureNotSupportedException("Storage is invalid");
    }

    /**
     * Convert REASON to translated text
     *
     * @param responseReason the reason
     * @return the translated text, or null for other reasons
     */
    public String convertToReasonText(ExtendedCallResult.REASON responseReason)
    {
        // Comparing from the constant side means a null reason simply falls through and returns
        // null. The three incomplete-backup variants map to cartridge full, write protected and
        // device busy.
        if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP.equals(responseReason))
            return Lang.get("services.tape.reason.incomplete.backup");
        if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL.equals(responseReason))
            return Lang.get("services.tape.reason.cartridge.full");
        if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED.equals(responseReason))
            return Lang.get("services.tape.reason.cartridge.write.protected");
        if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_DEVICE_BUSY.equals(responseReason))
            return Lang.get("services.tape.reason.device.busy");
        return null;
    }

    /**
     * Get the latest alarm of the job related to the cartridge, or else to the source object.
     *
     * @param job           The job
     * @param sourceObject  The source object
     * @param cartridge     The cartridge
     * @return the latest alarm
     * @throws EventServiceException if any error
     */
    public Event getLatestAlarm(Job job, SourceObject sourceObject, TapeCartridge cartridge) throws EventServiceException
    {
        // The cartridge-related alarm takes priority; the source vid is searched only when no
        // cartridge alarm exists.
        Event latestAlarm = eventDataMiningService.getLatestAlarmForRelated(job, cartridge);
        if (latestAlarm != null)
            return latestAlarm;
        return eventDataMiningService.getLatestAlarmForRelated(job, sourceObject.getSourceVid());
    }

    /**
     * Start reading the cartridge
     *
     * @param tapeCartridgeExecutionOrderState The tape cartridge execution order state
     * @param cartridge                        The cartridge
     * @param initiator                        The initiator
     * @param initiatorUser                    The initiator user
     * @throws TapeServiceException if any error
     */
    public void startReadingCartridgeActivity(TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState, TapeCartridge cartridge, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) throws TapeServiceException
    {
        // only one start activity per cartridge operation
        if (tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid() == null)
        {
            // A random UUID links this STARTED activity to the later OK or FAILED one; while it is
            // set, further start calls do nothing.
            tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge)).generateActivity(cartridge, tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, AbstractTapeJobEvent.TYPE.STARTED, null, null, initiator, initiatorUser);
        }
    }

    /**
     * Finishes reading the cartridge
     *
     * @param tapeCartridgeExecutionOrderState The tape cartridge execution order state
     * @param cartridge                        The cartridge
     * @param reason                           The reason, can be empty
     * @param initiator                        The initiator
     * @param initiatorUser                    The initiator user
     * @throws TapeServiceException if any error
     */
    public void finishReadingCartridge(TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState, TapeCartridge cartridge, String reason, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) throws TapeServiceException
    {
        // Records an OK read activity under the current operation id and then clears it, so the
        // next start creates a new id; without a prior start the id passed is null.
        tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge)).generateActivity(cartridge, tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, AbstractTapeJobEvent.TYPE.OK, reason, null, initiator, initiatorUser);
        tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(null);
    }

    /**
     * Finishes reading the cartridge and sets the cartridge activity to OK or failed, depending on the job state
     *
     * @param job                              The job
     * @param jobObject                        The job object
     * @param finishedJobStateInfo             The finished job state info holds information if the job is a success or fail
     * @param tapeCartridgeExecutionOrderState The tape cartridge execution order state
     * @param cartridge                        The cartridge
     * @param reason                           The reason, can be empty
     * @param initiator                        The initiator
     * @param initiatorUser                    The initiator user
     * @throws TapeServiceException if any error
     */
    public void finishReadingFailedCartridgeActivity(Job job, JobObject jobObject, FinishedJobStateInfo finishedJobStateInfo, TapeCartridgeExecutionOrderState tapeCartridgeExecutionOrderState, TapeCartridge cartridge, String reason, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) throws TapeServiceException, EventServiceException
    {
        // Only an explicit SUCCEEDED state gives OK; null info or any other state gives FAILED.
        // The plugin Job type is written out in full because the imported Job is a different
        // class.
        boolean jobStateInfoSucceeded = finishedJobStateInfo != null && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == finishedJobStateInfo.getState();

        AbstractTapeJobEvent.TYPE type = jobStateInfoSucceeded ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED;
        // The latest alarm is looked up only when no reason is given, and is attached to the
        // activity in place of a reason.
        Event latestEvent = reason == null ? getLatestAlarm(job, jobObject, cartridge) : null;
        tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge)).generateActivity(cartridge, tapeCartridgeExecutionOrderState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, type, reason, latestEvent, initiator, initiatorUser);
        // Cleared after the activity is written, so a following startReadingCartridgeActivity
        // opens a new operation.
        tapeCartridgeExecutionOrderState.setTapeCartridgeOperationUuid(null);
    }

    /**
     * Check if the savepoint is the last saved part on this cartridge .
     *
     * @param savepoint The Savepoint
     * @param cartridge The cartridge
     * @return boolean : true when is the last part saved on the provided cartridge otherwise false
     * @throws Exception if any error
     */
    public boolean isLastSavepointPart(final Savepoint savepoint, TapeCartridge cartridge) throws Exception
    {
        return gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                // True when the savepoint is non-cross-tape and its first tape backup is on this
                // cartridge, or when any linked tape backup is marked last partial and is on this
                // cartridge. Example: a savepoint spanning cartridges A then B, with B's part
                // marked last partial, gives true for B and false for A.
                Savepoint localSp = gr.reattach(savepoint);
                LinkedList<TapeBackup> tapeBackups = localSp.getLinkedTapeBackups();
                if (localSp.isNonCrossTape() && tapeBackups.get(0).getTapeCartridge().equals(cartridge))
                    return (T) Boolean.valueOf(true);

                for (TapeBackup tapeBackup : tapeBackups)
                {
                    if (tapeBackup.isLastPartial() && tapeBackup.getTapeCartridge().equals(cartridge))
                        return (T) Boolean.valueOf(true);
                }
                return (T) Boolean.valueOf(false);
            }
        });
    }

    protected LockingConstants.LOCK_REASON getLockReason(Job job)
    {
        // Backup copy to tape gives BACKUP_COPY_JOB_RUN; otherwise, recovery of backups to a
        // repository gives RECOVERY_BACKUPS_FROM_TAPE; every other job gives
        // RECOVERY_VMS_FROM_TAPE. The drive selection paths above call tapeService.getLockReason
        // instead of this method.
        return job.isBackupCopyToTape() ? LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN : (job.isRecoveryTapeBackupToRepository() ? LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE);
    }

    /**
     * Rebuilds the transporter side of a run: releases the current load and bandwidth, selects
     * transporters, then allocates bandwidth. The first response that stops the chain is returned
     * unchanged, and the has-all-resources flag is set only after both steps pass.
     */
    protected RunJobObjectActionResponse reselectAndLockTransporterLoad(RunJobObjectActionRequest request, TapeCartridgeExecutionOrderState tapeJobContextState)
    {
        // removing the existing locks and bandwidth allocation before trying to get a new one
        removeTransporterLoad (request);
        removeAllocatedBandwidth(request);

        // select and Lock transporters
        RunJobObjectActionResponse response = selectAndLockTransporters(request);
        if (!response.isOk())
        {
            return response;
        }

        // allocate bandwidth for the transporters selected
        response = allocateBandwidth(request);
        // Bandwidth is tested with isFail, while transporter selection above is tested with !isOk.
        if (response.isFail())
        {
            return response;
        }

        // set all the required tape resources for a valid job run
        tapeJobContextState.setHasAllResourcesForJob(true);
        return RunJobObjectActionResponse.succeeded();
    }

    private TapeDevice getSelectedTapeDevice(Job job, TapeCartridgeExecutionOrderState tapeJobState) throws TapeServiceException
    {
        // For backup copy to tape the device is read from the state's device vid; otherwise it is
        // the source device of the state's cartridge, so one of the two must be set before this is
        // called.
        return job.isBackupCopyToTape() ? (TapeDevice) InventoryUtils.get(gr, tapeJobState.getDeviceVid()) : tapeService.getSourceDevice(tapeJobState.getTapeCartridge().getId());
    }
}
