/*
 * Prepares the tape resources that one job object needs to copy backups from a repository to tape.
 * doSelect runs a fixed chain: lock a target cartridge, resolve the device that holds it, lock
 * transporters, allocate bandwidth, lock a drive, move the cartridge, erase it if needed and
 * initialize it if empty. The chain stops at the first step that returns a non-ok response; the
 * bandwidth step stops it only on failure. The steps share a TapeCartridgeExecutionOrderState from
 * the parent context, which holds the locked cartridge, device vid, drive vid, erased cartridge
 * ids and a flag saying all resources are ready. Order matters: device selection reads the
 * cartridge stored before it, and drive selection reads the device vid that device selection
 * stored.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError189;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex32;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * This class declares no fields, so alerter, gr, tapeService, tapeCartridgeService,
 * tapeLibraryService and the other services it uses, plus helpers such as
 * getCurrentTargetTapeCartridgeInJobContext and resetPreparedResources, come from
 * AbstractTapeJobService.
 */
@Service
public class BackupCopyRepositoryToTapeJobService extends AbstractTapeJobService {

    /**
     * Gets its result from the first step in the chain that does not succeed, or from
     * checkAndInitTapeCartridge when every step succeeds. nowTz is used twice: as the job-run time
     * for picking and expiring cartridges, and as the start of the elapsed time in the final log
     * message.
     */
    public RunJobObjectActionResponse doSelect(RunJobObjectActionRequest request) {
        try {
            var nowTz = DatetimeUtils.getCurrentDatetime();

            // This state belongs to the parent (job) context rather than the job-object context,
            // so every job object in the same run sees the same cartridge, locks and ready flag.
            TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);

            // su dung lai
            if (tapeJobContextState.isHasAllResourcesForJob()) {
                // Once resources are ready, later job objects skip the whole chain. Transporters
                // are locked again only when the federated copy state is present and reports a
                // changed source transporter.
                FederatedBackupCopyState federatedBackupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);
                // check sourceTransporters
                if(federatedBackupCopyState != null && federatedBackupCopyState.isChangeSourceTransporter()) {
                    return reselectAndLockTransporterLoad(request, tapeJobContextState);
                }
                return RunJobObjectActionResponse.succeeded();
            }

            // nguyen nhan dan den viec phai tim luon 1 tape moi
            var prevCartridgeUuid = tapeJobContextState.getPreviousCartridgeUuid();

            var response = selectAndLockTargetTapeCartridge(request, prevCartridgeUuid, nowTz);
            if (!response.isOk()) {
                return response;
            }

            response = selectTargetTapeDevice(request);
            if (!response.isOk()) {
                return response;
            }

            response = selectAndLockTransporters(request);
            if (!response.isOk()) {
                return response;
            }

            // This step is checked with isFail instead of !isOk, so any response other than
            // failure lets the chain continue.
            response = allocateBandwidth(request);
            if (response.isFail()) {
                return response;
            }

            response = selectAndLockTargetTapeDrive(request);

            if (!response.isOk()) {
                return response;
            }

            response = moveTapeCartridge(request);

            if (!response.isOk()) {
                return response;
            }

            response = checkAndEraseCartridge(request, nowTz);
            if (!response.isOk()) {
                return response;
            }

            response = checkAndInitTapeCartridge(request, prevCartridgeUuid);
            if (!response.isOk()) {
                return response;
            }

            // The flag is set only after every step has succeeded, so the next call takes the
            // early return at the top.
            tapeJobContextState.setHasAllResourcesForJob(true);

            SourceObject sourceObject = request.getContext().getSourceObject();
            TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);
            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);

            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.select.target.backup.location.finished", tapeJobContextState.toBackupLocationString(),
                    RenderingUtils.prettySeconds(nowTz, DateTime.now()));

            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed().setReason(Lang.get("services.tape.select.target.cartridge.failed", getTargetTapeBackupStorage(request)));
        }
    }

    /**
     * Returns at once if the context already holds a target cartridge. Otherwise it loops until
     * determineCartridgeToUse yields a lock, the job stops, or the wait timeout runs out. Each
     * empty attempt marks the step as waiting, sleeps and retries. On success the lock and the
     * cartridge are stored in the shared state for the later steps.
     */
    public RunJobObjectActionResponse selectAndLockTargetTapeCartridge(RunJobObjectActionRequest request, String prevCartridgeUuid, DateTime jobRunDatetime) throws Throwable {
        Job job = request.getContext().getJob();
        SourceObject sourceObject = request.getContext().getSourceObject();
        BackupObject sourceBo = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());
        JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
        SelectBackupModeResponse backupModeResponse = request.getContext().getActionState(SelectBackupModeResponse.class);
        boolean isFullSp = backupModeResponse.isFullBackup();
        TapeCartridgeExecutionOrderState tapeJobContextState = request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);

        // su dung luon cartridge nay
        if (targetCartridge != null) {
            alerter.l7info("services.tape.select.target.cartridge.reuse", StringUtils.toString(targetCartridge));

            return RunJobObjectActionResponse.succeeded();
        }

        TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

        DateTime startTime = DateTime.now();

        alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.start",
                job.getJobOptions().getTapeAppending(), isFullSp, tapeJobContextState.isAllFullBackup(), prevCartridgeUuid, tapeService.isAutoAddFreeTape(targetStorage));

        LockContainer lockCartridge = null;
        long waitTimeout = tapeService.getWaitTimeOutInMilliseconds();
        // The loop has no exit condition of its own; every exit is a return for stop, timeout or
        // success.
        while (true) {
            if (request.getContext().isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            var lockResult = determineCartridgeToUse(request, prevCartridgeUuid, jobRunDatetime);

            if (request.getContext().isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            if (lockResult != null) {
                // The single lock result is wrapped in a one-element list together with its first
                // blocking lock info, because that is the form the shared state keeps locks in.
                lockCartridge = new LockContainer(CollectionUtils.arl(lockResult), lockResult.getFirstBlockingLockInfo());
                targetCartridge = gr.get(TapeCartridge.class, lockResult.getId());
            }

            JobExecutionStep.WAITING_REASON waitingReason = null;

            if (targetCartridge == null) {
                waitingReason = JobExecutionStep.WAITING_REASON.WAITING_NEW_TAPE;
            }
            if (request.getContext().isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            if (waitingReason != null) {

                // On the first wait the step gets a start time and the timeout, an EventError189
                // alarm is raised and an email notice is sent. Later passes call markWaiting with
                // nulls for both and raise no new alarm.
                if (step.getStartedWaiting() == null) {
                    step = jobExecutionStepService.markWaiting(step, waitingReason, null, new DateTime(), waitTimeout);
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError189(job));
                    notifyToEmail(job, sourceObject, waitingReason);
                } else {
                    step = jobExecutionStepService.markWaiting(step, waitingReason, null, null, null);
                }
                // Elapsed wait is measured from the step's startedWaiting. For example, with
                // waitTimeout 3,600,000 ms and 3,600,001 ms elapsed, an EventJoex32 alarm is
                // raised and the step fails; at 3,599,000 ms it sleeps and retries.
                if ((new DateTime()).getMillis() - step.getStartedWaiting().getMillis() >= waitTimeout) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex32(job, sourceBo, waitTimeout));
                    alerter.l7error(Options.prefixedBy(job, targetStorage, targetCartridge), "services.tape.select.target.cartridge.timeout");

                    return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.cartridge.timeout"));
                }
                // cho 2 phut truoc khi tim lai, kiem tra dung job moi giay
                int sleepTime = 1000, countSleep = CommonConstants.RETRY_WAIT_NEW_RESOURCE / sleepTime;
                for (int count = 1; count <= countSleep; count++) {
                    if (request.getContext().isStopped()) {
                        return RunJobObjectActionResponse.stopped();
                    }
                    Thread.sleep(sleepTime);
                }
                if (request.getContext().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }

                // Only a standalone drive target gets refreshDeviceForNewTape before the retry;
                // media pools and libraries just search again.
                if (tapeService.isDevice(targetStorage) && (tapeService.isStandaloneDrive((TapeDevice) targetStorage))) {
                    tapeService.getTapeDeviceJobServiceIntegration((TapeDevice) targetStorage).refreshDeviceForNewTape(job, (TapeDevice) targetStorage);
                }
            } else {
                if (request.getContext().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }

                // A cartridge was found, so the waiting mark set by earlier passes is cleared
                // before the cartridge is committed.
                jobExecutionStepService.markNotWaiting(step);
                TapeCartridge previousCartridge = this.getCurrentTargetTapeCartridgeInJobContext(request);

                // If the chosen cartridge is not the one already in the context and it sits in a
                // library drive, that drive's vid is saved as the cartridge's previous container.
                if (previousCartridge == null || (previousCartridge != null && !previousCartridge.equals(targetCartridge))) {
                    TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(targetCartridge);
                    if (drive != null) {
                        targetCartridge = tapeCartridgeService.updatePreviousContainerVid(targetCartridge, InventoryTypeService.toVid(drive));
                    }
                }

                targetCartridge = gr.reattach(targetCartridge);

                // The lock and the cartridge are stored together; later steps read the cartridge
                // back from this state instead of taking it as a parameter.
                tapeJobContextState.setLocks(lockCartridge);
                tapeJobContextState.setTapeCartridge(targetCartridge);
                alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.finished", targetCartridge.toShortString(),
                        RenderingUtils.prettySeconds(startTime, DateTime.now()));

                return RunJobObjectActionResponse.succeeded();
            }
        }
    }

    /**
     * Returns a lock on the cartridge to write to, or null when nothing could be locked, which
     * makes the caller wait. The branch is chosen by prevCartridgeUuid first and then by the
     * tape-appending option. The new-tape branches reuse only a lock this run already holds and
     * otherwise lock a new empty cartridge. The append branch tries, in order, the previous
     * cartridge, any cartridge in backup state, and then a new empty one.
     */
    private LockResult determineCartridgeToUse(RunJobObjectActionRequest request, String prevCartridgeUuid, DateTime jobRunDatetime) throws Exception {
        Job job = gr.reattach(request.getContext().getJob());
        JobOptions jobOptions = gr.reattach(request.getContext().getJob().getJobOptions());
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        BackupObject targetBo = getTargetBackupObject(sourceObject.getTargetVid());
        LockOwner lockOwner = LockOwner.create(request.getContext().getJob());
        LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;

        TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

        // key lock cua tape cartridge
        TapeCartridgeExecutionOrderState jobTapeState = getJobTapeActionState(request.getParentContext());
        LockResult lockResult = null;
        //có previous cartridge
        if (prevCartridgeUuid != null) {
            TapeCartridge previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            if (previousTargetCartridge != null) {
                // Locks are looked up in the shared state by cartridge type and id, so only a lock
                // this run already holds is reused here.
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
                lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId());
                // The held cartridge is reused for a continuation only if it still has no backups
                // and was initialized with this same previous uuid; otherwise a fresh empty
                // cartridge is locked.
                if (lockResult != null && !previousTargetCartridge.hasBackups() && prevCartridgeUuid.equals(previousTargetCartridge.getPreviousUuid())) {
                    return lockResult;
                }
            }
            return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
        } else if (JobOptions.TAPE_APPENDING.ALWAYS_START_WITH_NEW_TAPE == jobOptions.getTapeAppending()) {
            TapeCartridge previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            if (previousTargetCartridge != null) {
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
                lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId());
                if (lockResult != null) {
                    return lockResult;
                }
            }
            return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
        } else if (JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE == jobOptions.getTapeAppending() && jobTapeState.isAllFullBackup()) {
            TapeCartridge previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            if (previousTargetCartridge != null) {
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
                lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId());
                if (lockResult != null) {
                    return lockResult;
                }
            }
            return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
        } else {
            TapeCartridge previousTargetCartridge;
            // With no target backup object, the context cartridge is used without validation, and
            // only the job's last cartridge is validated.
            if (targetBo == null) {
                previousTargetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
                if (previousTargetCartridge == null) {
                    previousTargetCartridge = getLastTargetCartridgeInJob(job);
                    if (previousTargetCartridge != null && !validatePreviousTargetCartridge(targetStorage, previousTargetCartridge)) {
                        previousTargetCartridge = null;
                    }
                }
            }
            else {
                // With a target backup object, its cartridge is validated first and the job's last
                // cartridge is the fallback, validated in the same way.
                previousTargetCartridge = getTargetTapeCartridge(targetBo);
                if (previousTargetCartridge != null && !validatePreviousTargetCartridge(targetStorage, previousTargetCartridge)) {
                    previousTargetCartridge = null;
                }
                if (previousTargetCartridge == null) {
                    previousTargetCartridge = getLastTargetCartridgeInJob(job);
                    if (previousTargetCartridge != null && !validatePreviousTargetCartridge(targetStorage, previousTargetCartridge)) {
                        previousTargetCartridge = null;
                    }
                }
            }
            if (previousTargetCartridge != null) {
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(previousTargetCartridge).getType();
                lockResult = jobTapeState.getLockResult(hasTypeId, previousTargetCartridge.getId());
                if (lockResult == null) {
                    // isLocked is used only to log who holds the cartridge; an exclusive lock is
                    // still requested, and a null result falls through to the next choices.
                    LockingConstants.LOCK_REASON busy = tapeCartridgeService.isLocked(previousTargetCartridge);
                    if (busy != null) {
                        alerter.l7info(Options.prefixedBy(job, targetStorage, previousTargetCartridge), "services.tape.select.target.cartridge.previous.busy",
                                busy, StringUtils.toString(previousTargetCartridge));
                    }
                    lockResult = tapeCartridgeService.lockGrantedExclusive(previousTargetCartridge, lockOwner, lockReason);
                }
            }

            if (lockResult == null) {
                lockResult = tapeCartridgeService.selectAndLockCartridgeHasBackupState(targetStorage, lockOwner, lockReason);
            }

            if (lockResult == null) {
                return tapeCartridgeService.selectAndLockNewEmptyCartridge(targetStorage, lockOwner, lockReason, jobRunDatetime);
            }

            return lockResult;
        }
    }

    /**
     * Reads the vid that updateLastTarget stores after initialization; the cast assumes the vid
     * names a tape cartridge.
     */
    private TapeCartridge getLastTargetCartridgeInJob(Job job) {
        return (TapeCartridge) InventoryUtils.get(gr, job.getLastBackupObjectStorageVid());
    }


    /**
     * Three checks run in order, and the first one that fails logs its reason and returns false:
     * the cartridge must be inside the target storage, still valid for further writes, and have
     * the device's block size. The device is the target storage itself when that storage is a
     * device, and otherwise the cartridge's own device. For example, a device block size of 262144
     * against a cartridge block size of 524288 is rejected.
     */
    private boolean validatePreviousTargetCartridge(TargetTapeBackupStorage targetStorage, TapeCartridge previousTargetCartridge) {
        final var tapeDevice = tapeService.isDevice(targetStorage) ? (TapeDevice) targetStorage : gr.reattach(previousTargetCartridge.getDevice());

        // neu cartridge ko phai la thuoc target storage thi phai tim cartridge moi cho do
        if (tapeCartridgeService.isOutsideTargetStorage(previousTargetCartridge, targetStorage)) {
            alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.previous.outside",
                    CommonUtils.getNoneOnEmptyName(previousTargetCartridge), StringUtils.toString(previousTargetCartridge));
            return false;
        }
        if (!tapeCartridgeService.validToContinueWriteDataToPreviousCartridge(previousTargetCartridge)) {
            alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.previous.invalid",
                    CommonUtils.getNoneOnEmptyName(previousTargetCartridge), StringUtils.toString(previousTargetCartridge));
            return false;
        } else if (!tapeDevice.getBlockSize().equals(previousTargetCartridge.getBlockSize())) {
            alerter.l7info(Options.prefixedBy(targetStorage), "services.tape.select.target.cartridge.previous.incompatible.blocksize",
                    CommonUtils.getNoneOnEmptyName(previousTargetCartridge), StringUtils.toString(previousTargetCartridge));
            return false;
        }
        return true;
    }

    /**
     * Only tape-target jobs are allowed; any other type throws, which the handler turns into a
     * reset of prepared resources and a failed response. The device is looked up from the
     * cartridge chosen in the previous step, and its vid is stored for drive selection.
     */
    public RunJobObjectActionResponse selectTargetTapeDevice(RunJobObjectActionRequest request) {
        try {
            JobRunContext context = request.getParentContext();
            Job job = request.getContext().getJob();

            if (job.getTargetStorageType() != Job.TARGET_STORAGE_TYPE.TAPE) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(context);
            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);
            TapeDevice targetTapeDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);

            tapeCartridgeState.setDeviceVid(InventoryTypeService.toVid(targetTapeDevice));

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);

            return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.tape.device.failed"));
        }
    }

    /**
     * A drive vid already in the state means an earlier pass locked a drive, so nothing is
     * selected again. The device type picks the standalone or the library path.
     */
    public RunJobObjectActionResponse selectAndLockTargetTapeDrive(RunJobObjectActionRequest request) {
        try {
            JobRunContext context = request.getParentContext();
            TapeCartridgeExecutionOrderState executionOrderState = getJobTapeActionState(context);
            if (executionOrderState.getDriveVid() != null) {
                return RunJobObjectActionResponse.succeeded();
            }
            TapeDevice targetTapeDevice = (TapeDevice) InventoryUtils.get(gr, executionOrderState.getDeviceVid());
            if (tapeService.isStandaloneDrive(targetTapeDevice)) {
                return selectAndLockTapeStandaloneDrive(request);
            } else {
                return selectAndLockByLibrary(request);
            }
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);

            return RunJobObjectActionResponse.failed(Lang.get("services.tape.select.target.tape.drive.failed"));
        }
    }

    /**
     * Prefers the drive that already holds the cartridge, then the lowest-numbered empty drive; if
     * neither can be locked, it falls back to the lowest-numbered occupied drive. The cartridge is
     * fetched again by the id kept in state, and the device vid is cast to TapeLibrary because
     * only the library path reaches here.
     */
    @Override
    public TapeLibraryDrive findAndLockTapeLibraryDrive(RunJobObjectActionRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        JobRunContext context = request.getParentContext();
        Job job = context.getJob();
        LockOwner lockOwner = LockOwner.create(job);
        LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;

        TapeCartridgeExecutionOrderState tapeCartridgeState = getJobTapeActionState(context);
        TapeCartridge targetCartridge = tapeCartridgeService.getById(tapeCartridgeState.getTapeCartridge().getId());
        TapeLibrary tapeLibrary = (TapeLibrary) InventoryUtils.get(gr, tapeCartridgeState.getDeviceVid());

        TapeLibraryDrive tapeLibraryDrive = tapeLibraryService.getDriveByInsertedCartridge(targetCartridge);

        TapeLibraryDrive lockedDrive = null;
        if (tapeLibraryDrive != null) {
            lockedDrive = tryToLockAndSelectTapeLibraryDrive(tapeCartridgeState, tapeLibraryDrive, lockOwner, lockReason);
        } else {
            lockedDrive = findAndLockLowestEmptyTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
        }
        if (lockedDrive != null) {
            return lockedDrive;
        }

        return findAndLockLowestOccupiedTapeLibraryDrive(tapeCartridgeState, tapeLibrary, lockOwner, lockReason);
    }

    /**
     * Decides whether to erase from the cartridge's condition. Empty means no erase; BACKUP_EMPTY
     * or marked-as-free means erase. With backups, it erases if auto-erase is on and the cartridge
     * has expired at the job-run time, or if it is a full cartridge that holds only incomplete
     * savepoints. The has-backups case runs only if this run has not already recorded the
     * cartridge as erased.
     */
    public RunJobObjectActionResponse checkAndEraseCartridge(RunJobObjectActionRequest request, DateTime jobRunDatetime) {
        try {
            DateTime startTime = DateTime.now();
            JobRunContext context = request.getParentContext();
            Job job = context.getJob();
            SourceObject sourceObject = request.getContext().getSourceObject();
            TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);

            TapeCartridgeExecutionOrderState tapeBackupState = getJobTapeActionState(context);
            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);

            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.checking", targetCartridge.toStringForEraseChecking());

            boolean needToErase = false;

            if (targetCartridge.isEmpty()) {
                needToErase = false;
            } else if (TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY == targetCartridge.getState()) {
                needToErase = true;
                alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.empty.backups");
            } else if (targetCartridge.isMarkedAsFree()) {
                needToErase = true;
                alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.marked.as.free", targetCartridge.getMarkedAsFreeDate());
            } else if (targetCartridge.hasBackups() && !tapeBackupState.isErasedCartridge(targetCartridge.getId())) {
                // check weather or not known cartridge is expired, and now need to erase
                String autoErase = settingsService.getValue("system.tape.auto.erase.expired");
                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
                // other setting value turns expiry-based erasing off.
                if (Boolean.parseBoolean(autoErase)) {
                    var canEraseResponse = tapeBackupService.canEraseCartridge(targetCartridge, jobRunDatetime);
                    needToErase = canEraseResponse.isCanErase();
                    if (needToErase) {
                        alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.all.expired");
                    }
                }

                if (!needToErase && TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL == targetCartridge.getState()
                        && tapeBackupService.canEraseFullCartridgeContainOnlyIncompleteSavepoint(targetCartridge)) {
                    needToErase = true;
                    alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.incomplete.backups");
                }
            }

            if (needToErase) {
                TapeDevice targetDevice = gr.reattach(targetCartridge.getDevice());
                tapeService.getTapeDeviceJobServiceIntegration(targetDevice).eraseCartridge(job, targetCartridge);
                // Recording the id makes the has-backups branch skip this cartridge on later calls
                // in the same run.
                tapeBackupState.eraseCartridge(targetCartridge.getId());
            }

            targetCartridge = gr.reattach(targetCartridge);

            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.erase.tape.cartridge.finished",
                    needToErase,
                    targetCartridge.toStringForEraseChecking(),
                    RenderingUtils.prettySeconds(startTime, DateTime.now()));

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);

            return RunJobObjectActionResponse.failed(Lang.get("services.tape.erase.tape.cartridge.failed"));
        }
    }

    /**
     * Initializes an empty cartridge through the device integration, passing prevUuid. The
     * returned cartridge replaces the one in the shared state. A non-empty cartridge with a
     * non-empty prevUuid is rejected, because a continuation needs a fresh tape. In every
     * successful case the cartridge is then recorded as the job's last target.
     */
    public RunJobObjectActionResponse checkAndInitTapeCartridge(RunJobObjectActionRequest request, String prevUuid) {
        try {
            DateTime startTime = DateTime.now();
            JobRunContext context = request.getParentContext();
            Job job = context.getJob();
            SourceObject sourceObject = request.getContext().getSourceObject();
            TargetTapeBackupStorage targetStorage = getTargetTapeBackupStorage(sourceObject);
            TapeCartridge targetCartridge = getCurrentTargetTapeCartridgeInJobContext(request);

            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.starts",
                    prevUuid, targetCartridge.toStringForInitialize());

            boolean needToInit = false;
            if (targetCartridge.isEmpty()) {
                needToInit = true;
                TapeDevice targetDevice = gr.reattach(targetCartridge.getDevice());
                targetCartridge = tapeService.getTapeDeviceJobServiceIntegration(targetDevice).initCartridge(job, targetCartridge, prevUuid);
                TapeCartridgeExecutionOrderState tapeBackupState = getJobTapeActionState(context);
                tapeBackupState.setTapeCartridge(targetCartridge);
                // Marking a freshly initialized cartridge as erased keeps the has-backups branch
                // of checkAndEraseCartridge from checking it again later in this run.
                tapeBackupState.eraseCartridge(targetCartridge.getId());
                // A cartridge initialized for a media pool target joins that pool if it has no
                // pool yet.
                if (tapeService.isMediaPool(targetStorage) && targetCartridge.getMediaPool() == null) {
                    alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.add.to.mediapool");
                    tapeCartridgeService.updateMediapool(targetCartridge.getId(), (TapeMediaPool) targetStorage);
                }
            } else if (prevUuid != null && !prevUuid.isEmpty()) {
                alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.invalid.cartridge", StringUtils.toString(targetCartridge));
                // This bare exception is caught below, which logs it, resets prepared resources
                // and returns the initialize-failed response.
                throw new Exception();
            }

            targetCartridge = gr.reattach(targetCartridge);

            alerter.l7info(Options.prefixedBy(targetStorage, targetCartridge), "services.tape.initialize.tape.cartridge.finished",
                    needToInit,
                    targetCartridge.toStringForInitialize(),
                    RenderingUtils.prettySeconds(startTime, DateTime.now()));

            // Saving the cartridge here lets getLastTargetCartridgeInJob offer it as the append
            // candidate in later runs.
            updateLastTarget(job, targetStorage, targetCartridge);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            resetPreparedResources(request);

            return RunJobObjectActionResponse.failed(Lang.get("services.tape.initialize.tape.cartridge.failed"));
        }
    }

    /**
     * Runs inside gr.write: the job is reattached, its last storage vid is set to the cartridge's
     * vid and saved with saveAndFlush, and the log message is written only after that block
     * completes.
     */
    private void updateLastTarget(Job job, TargetTapeBackupStorage targetStorage, TapeCartridge targetBackupObjectStorage) throws Exception {
        gr.write(() -> {
            Job localJob = gr.reattach(job);
            localJob.setLastBackupObjectStorageVid(InventoryTypeService.toVid(targetBackupObjectStorage));
            gr.saveAndFlush(localJob);
        });
        alerter.l7info(Options.prefixedBy(targetStorage, targetBackupObjectStorage), "services.tape.initialize.tape.cartridge.last.target",
                InventoryTypeService.toVid(targetBackupObjectStorage));
    }

}
