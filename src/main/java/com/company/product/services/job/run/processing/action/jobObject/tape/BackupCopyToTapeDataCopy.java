/*
 * Copies backup-copy savepoints from a repository backup object onto a tape cartridge, as a
 * prototype Spring bean whose fields carry state from one hook to the next within a single run.
 * run must be called first, because it stores the parent JobRunContext that
 * collectAffectedSavepoints reads without a null check. collectAffectedSavepoints decides which
 * source savepoints to copy and which tape savepoints expire, leaving expiredMap and
 * neverExpiredList for doAfterCopySavepoints to pass to tapeBackupService.updateExpiredDate.
 * doBeforeCallPlugin marks the cartridge as WRITING and opens a write activity; doAfterJobResponse
 * sets it back to ONLINE, closes the activity and, when the cartridge is full or write-protected,
 * ejects it, selects another one and creates the savepoint again. postRun, runCleanupAfterMainRun
 * and stop release the transporter load and bandwidth allocation recorded in the run-level
 * TapeCartridgeExecutionOrderState.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance for each lookup, so the per-run fields
 * below are not shared between instances.
 */
@Component(BackupCopyToTapeDataCopy.BEAN_NAME)
@Scope(value = "prototype")
public class BackupCopyToTapeDataCopy extends AbstractTapeBackupCopyDataCopy implements SupportsCleanupJoRun {
    public static final String BEAN_NAME = "BackupCopyToTapeDataCopy";

    /**
     * Maps a tape savepoint's creation time to its expiry date; it is filled from the retention
     * response, or rebuilt with custom retention in doAfterCopySavepoints, and then passed to
     * updateExpiredDate.
     */
    private Map<DateTime, DateTime> expiredMap = new java.util.HashMap<>();
    /**
     * Creation times that the retention response marks as never expiring; they are also kept out
     * of the expiring list that collectAffectedSavepoints returns.
     */
    private Set<DateTime> neverExpiredList = new HashSet<>();
    /**
     * Stays null until run is called; runCleanupAfterMainRun and stop check for null, but
     * collectAffectedSavepoints and doAfterCopySavepoints dereference it directly.
     */
    private JobRunContext jobRunContext;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // This must be set before super.run, because collectAffectedSavepoints reads this field
        // without a null check and would throw if it were still null.
        this.jobRunContext = request.getParentContext();
        return super.run(request);
    }

    @Override
    protected void assertSupportedJob(Job job) throws JobRunnerException {
        // The job type is checked first through the inherited overload; a backup-copy job whose
        // target storage type is anything other than tape is then rejected with a
        // JobRunnerException.
        assertSupportedJob(job, CollectionUtils.set(Job.TYPE.BACKUP_COPY));
        if (Job.TARGET_STORAGE_TYPE.TAPE != job.getTargetStorageType()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    @Override
    protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups,
                                                   BackupObjectStorage sourceStorage,
                                                   BackupObjectStorage targetStorage,
                                                   JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
        // Returns false whatever the arguments, so copies to tape never take over the source
        // savepoint type through this hook.
        return false;
    }

    @Override
    protected boolean isTargetIncrementalWithFullBackup(StorageType targetStorageType) {
        // A tape target counts as incremental with full backups whatever storage type is passed
        // in.
        return true;
    }

    @Override
    public Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject, boolean isIncrementalWithFullBackups,
                                                                            boolean fullBackup, JobObjectRunContext jobObjectRunContext,
                                                                            RunJobObjectActionRequest request) throws Exception {
        // The reattached job object replaces the parameter, so the job and backup objects read
        // below come from it.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        BackupObject targetBo = getTargetBo(jobObject);
        BackupObject sourceBo = getSourceBo(jobObject);

        List<Savepoint> sourceSavepoints = savepointService.getValidSavepointsForBackupCopy(sourceBo);
        // With no target backup object yet, the target list is empty, and every source savepoint
        // counts as missing from tape.
        List<Savepoint> targetSavepoints = targetBo == null ? new ArrayList<>(0) : tapeBackupService.getCompletedSavepoints(targetBo);

        DateTime latestTargetSpDate = null;
        if (!targetSavepoints.isEmpty()) {
            // This relies on getCompletedSavepoints returning savepoints oldest first, so that the
            // last element is the newest one on tape.
            latestTargetSpDate = targetSavepoints.get(targetSavepoints.size() - 1).getCreated();
        }

        StringBuilder logBuilder = new StringBuilder();
        List<Savepoint> spToCopyList = new ArrayList<>();
        List<Savepoint> expiredTodayList = new ArrayList<>();

        boolean hasCustomRetentionSetting = this.jobRunContext.hasCustomRetentionSetting();
        // A max count counts only when it is set and positive; null or 0 leaves
        // hasMaxSavePointCount false.
        boolean hasMaxSavePointCount = job.getJobOptions().getMaxSavepointCount() != null && job.getJobOptions().getMaxSavepointCount() > 0;
        boolean isCopyOneLatestOnly = this.jobRunContext.isCopyOneLatestOnly();

        JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavePointCount);
        boolean isJobRunCreateSavepointWithExpirationDate = isJobRunCreateSavepointWithExpirationDate(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavePointCount);
        // There are three cases. Rule-based retention runs when the mode is neither FOREVER nor
        // expiration-date based, and copies nothing unless isRuleSet holds. A plain difference
        // copy runs for FOREVER, or for expiration dates without schedule retention.
        // Custom-retention chains run for expiration dates with schedule retention.
        if (!isForever(savepointRetentionMode) && !isJobRunCreateSavepointWithExpirationDate) {
            if (isRuleSet(savepointRetentionMode)) {
                // Candidates are keyed by creation time; tape savepoints go in first and source
                // savepoints with the same time are skipped below, so the tape entry is the one
                // kept for a shared time.
                Map<DateTime, Savepoint> timestampSavepointMap = new HashMap<>(sourceSavepoints.size());
                // The shared immutable empty map is only read from, since the put calls below run
                // only when targetBo is set.
                Map<DateTime, Savepoint> targetTimestampSavepointMap = targetBo == null ? Collections.emptyMap() : new HashMap<>(targetSavepoints.size());

                if (targetBo != null) {
                    for (Savepoint sp : targetSavepoints) {
                        timestampSavepointMap.put(sp.getCreated(), sp);
                        targetTimestampSavepointMap.put(sp.getCreated(), sp);
                    }
                }
                for (Savepoint sp : sourceSavepoints) {
                    if (!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                        // This overwrites the type of each source Savepoint object that is not yet
                        // on tape with this run's full or incremental type; in copy-one-latest
                        // mode the chosen savepoint is set to FULL further down.
                        if (isIncrementalWithFullBackups && !isCopyOneLatestOnly) {
                            sp.setType(fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);
                        }
                        timestampSavepointMap.put(sp.getCreated(), sp);
                    }
                }
                // Retention is applied from the newest tape savepoint's creation time, or from
                // null when the tape holds none.
                DateTime applyRetentionFrom = CollectionUtils.isNotNullAndNotEmpty(targetSavepoints)
                        ? targetSavepoints.get(targetSavepoints.size() - 1).getCreated() : null;
                DetermineSurvivorsResponse response = savepointService.determineSurvivors(new DetermineSurvivorsRequest()
                        .setCandidates(timestampSavepointMap)
                        .setHasIncrementalSavepointType(true)
                        .setMaxSavepointCount(job.getJobOptions().getMaxSavepointCount())
                        .setKeepDayCount(job.getJobOptions().getKeepDayCount())
                        .setKeepMonthCount(job.getJobOptions().getKeepMonthCount())
                        .setKeepWeekCount(job.getJobOptions().getKeepWeekCount())
                        .setKeepYearCount(job.getJobOptions().getKeepYearCount())
                        .setKeepImmutableCount(job.getJobOptions().getKeepImmutableCount())
                        .setTargetItem(targetBo)
                        .setBackupToTape(true)
                        .setApplyRetentionFrom(applyRetentionFrom));

                Set<DateTime> survivedSet = new HashSet<>(response.getSurvivors());
                // Null maps from the response are replaced with empty ones, so the lookups below
                // and the later updateExpiredDate call never receive null from this branch.
                this.expiredMap = response.getExpiredMap() != null ? response.getExpiredMap() : new java.util.HashMap<>();
                this.neverExpiredList = response.getNeverExpiredList() != null ? response.getNeverExpiredList() : new HashSet<>();

                // Only the newest surviving candidate is copied, as FULL, and only if it is not on
                // tape. For example, with survivors at 01:00, 03:00 and 05:00 where only 05:00 is
                // missing from tape, 05:00 is copied; if 05:00 is already on tape, nothing is
                // copied even when 03:00 is missing.
                if (isCopyOneLatestOnly && isIncrementalWithFullBackups) {
                    List<Savepoint> survivedSavePoints = survivedSet.stream()
                            .filter(timestampSavepointMap::containsKey)
                            .map(timestampSavepointMap::get)
                            .collect(Collectors.toList());
                    Savepoint latestSavePoint = CollectionUtils.isNotNullAndNotEmpty(survivedSavePoints) ? java.util.Collections.max(survivedSavePoints, java.util.Comparator.comparing(Savepoint::getCreated)) : null;
                    if (latestSavePoint != null && survivedSet.contains(latestSavePoint.getCreated())
                            && !targetTimestampSavepointMap.containsKey(latestSavePoint.getCreated())) {
                        latestSavePoint.setType(Savepoint.TYPE.FULL);
                        spToCopyList.add(latestSavePoint);
                    }
                } else {
                    // This copies each surviving source savepoint that is missing from tape and
                    // strictly newer than the newest tape savepoint. For example, with the newest
                    // tape savepoint at 10:00 and missing survivors at 09:00 and 11:00, only 11:00
                    // is copied.
                    for (Savepoint sp : sourceSavepoints) {
                        if (survivedSet.contains(sp.getCreated()) && !targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                            if (latestTargetSpDate == null || sp.getCreated().getMillis() > latestTargetSpDate.getMillis()) {
                                spToCopyList.add(sp);
                            }
                        }
                    }
                }

                // Tape savepoints that are in neither expiredMap nor neverExpiredList are returned
                // as expiring. In the other two cases this list stays empty.
                expiredTodayList = targetSavepoints.stream()
                        .filter(sp -> !neverExpiredList.contains(sp.getCreated()) && !expiredMap.containsKey(sp.getCreated()))
                        .collect(Collectors.toList());
            }
        } else if (isForever(savepointRetentionMode) || (!job.getScheduleRetention() && isJobRunCreateSavepointWithExpirationDate)) {
            // Creation times are compared in milliseconds rather than with DateTime.equals, which
            // in Joda-Time also compares chronology and zone, so the same instant counts as a
            // match whatever its zone.
            spToCopyList.addAll(sourceSavepoints.stream()
                    .filter(sourceSp -> targetSavepoints.stream()
                            .noneMatch(targetSp -> targetSp.getCreated().getMillis() == sourceSp.getCreated().getMillis()))
                    .collect(Collectors.toList()));
        } else {
            // Any Throwable here is only logged; whatever chains were added to spToCopyList before
            // the failure are still returned.
            try {
                Set<DateTime> targetSpSet = new HashSet<>();
                for (Savepoint sp : targetSavepoints) {
                    targetSpSet.add(sp.getCreated());
                }

                logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info",
                        CollectionUtils.toString(sourceSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList())),
                        CollectionUtils.toString(targetSpSet)));

                for (Savepoint sp : sourceSavepoints) {
                    // This skips source savepoints that an earlier chain has already added, so a
                    // shared chain member is not added twice.
                    boolean isExist = spToCopyList.stream().anyMatch(t -> t.getCreated().getMillis() == sp.getCreated().getMillis());
                    if (!isExist && !targetSpSet.contains(sp.getCreated())) {
                        // Either the whole chain of this savepoint that is missing from tape, or
                        // just this savepoint, or nothing, depending on the custom retention (see
                        // getDependSavepointChain).
                        List<Savepoint> savepoints = getDependSavepointChain(isIncrementalWithFullBackups, this.jobRunContext, targetSpSet, sp);
                        if (!savepoints.isEmpty()) {
                            spToCopyList.addAll(savepoints);
                        }
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }

        // In the first two cases the builder is still empty here, so the logged text begins with
        // this separator.
        logBuilder.append(", ");
        logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
                CollectionUtils.toString(spToCopyList.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
        logBuilder.append(", ");
        logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.expired.info",
                CollectionUtils.toString(expiredTodayList.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
        alerter.info(Options.prefixedBy(job), logBuilder.toString());
        // The left list holds the savepoints to copy and the right list holds the tape savepoints
        // treated as expiring.
        return new ImmutablePair<>(spToCopyList, expiredTodayList);
    }

    /**
     * With incremental-with-full chains, the whole chain is kept when any member missing from tape
     * expires strictly after the job start, and then every member missing from tape is returned;
     * otherwise the result is empty. Without chains, the checked savepoint is returned unless it
     * expires strictly before the job start. Null or equal dates split the two cases: a null
     * expiry or one equal to the job start keeps a single savepoint but does not keep a chain.
     */
    private List<Savepoint> getDependSavepointChain(boolean isIncrementalWithFullBackups, JobRunContext jobRunContext, Set<DateTime> targetSpSet, Savepoint checkedSavepoint) throws SavepointServiceException {
        List<Savepoint> savepoints = new ArrayList<>();
        if (isIncrementalWithFullBackups) {
            List<Savepoint> chainSavepoints = savepointService.getChainFullIncSavepointList(checkedSavepoint);
            boolean keepChain = false;
            for (Savepoint s: chainSavepoints) {
                if (targetSpSet.contains(s.getCreated())) {
                    continue;
                }

                // The expiry comes from the member's creation time together with the run's custom
                // keep type and count.
                DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(s.getCreated(),
                        jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
                // A single member that is still valid is enough, so the loop stops at the first
                // one.
                if (expired != null && expired.isAfter(jobRunContext.getJobStarted().getMillis())) {
                    keepChain = true;
                    break;
                }
            }
            if (keepChain) {
                for (Savepoint savepoint : chainSavepoints) {
                    if (!targetSpSet.contains(savepoint.getCreated())) {
                        savepoints.add(savepoint);
                    }
                }
            }
        } else {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(checkedSavepoint.getCreated(),
                    jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
            boolean isExpired = expired != null && expired.isBefore(jobRunContext.getJobStarted().getMillis());
            if (!isExpired) {
                savepoints.add(checkedSavepoint);
            }
        }
        return savepoints;
    }

    @Override
    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // The source storage is the repository of the existing backup object found by the job
        // object's source vid.
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return (BackupObjectStorage) gr.reattach(sourceItem.getRepository());
    }

    @Override
    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) {
        // The target storage is the cartridge chosen in the run-level
        // TapeCartridgeExecutionOrderState; the TapeCartridge casts in the other methods rely on
        // this.
        TapeCartridgeExecutionOrderState tapeCartridgeState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        return (BackupObjectStorage) gr.reattach(tapeCartridgeState.getTapeCartridge());
    }

    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint savepoint) {
        // Choosing the cartridge before the savepoint is created is left to the repository-to-tape
        // job service, whose response is returned unchanged.
        return backupCopyRepositoryToTapeJobService.doSelect(request);
    }

    @Override
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable {
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
        TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);

        TapeDevice targetDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);
        TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(targetDevice);

        // WRITING lasts until doAfterJobResponse sets the cartridge back to ONLINE, whatever the
        // outcome.
        tapeCartridgeService.updateStatus(targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);

        // The operation UUID is created only while none is set, so STARTED is sent once per
        // cartridge operation; doAfterJobResponse clears the UUID when the operation ends.
        if (tapeCartridgeState.getTapeCartridgeOperationUuid() == null) {
            tapeCartridgeState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            integration.generateActivity(targetCartridge, tapeCartridgeState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE, AbstractTapeJobEvent.TYPE.STARTED, null, null,
                    getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
        }
    }

    @Override
    protected SourceObject getAndResetTargetBo(final SourceObject jobObject, final boolean crossTapes) throws JobRunnerException {
        SourceObject result;
        try {
            // There are three outcomes. If the target exists, crossTapes is false and the target
            // has no complete savepoint, both the target vid and the custom state are cleared and
            // saved. Otherwise, with no custom state, only the target vid is cleared and saved.
            // Otherwise the job object is returned untouched; for example, when crossTapes is true
            // and a custom state is set.
            result = (SourceObject) gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    BackupObject targetBo = InventoryUtils.get(gr, jobObject.getTargetVid());
                    if (targetBo != null && !crossTapes && !tapeBackupService.hasCompleteSavepoint(targetBo)) {
                        jobObject.setTargetVid(null);
                        jobObject.setCustomState(null);
                        return (T) gr.saveAndFlush(jobObject);
                    } else if(jobObject.getCustomState() == null) {
                        jobObject.setTargetVid(null);
                        return (T) gr.saveAndFlush(jobObject);
                    } else {
                        return (T) jobObject;
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure inside the closure, checked or not, reaches the caller as a
            // JobRunnerException.
            throw new JobRunnerException(t);
        }
        return result;
    }

    @Override
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse, Savepoint savepoint, JobObjectRunListener jobObjectRunListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier, DateTime copyDate, boolean isIncrementalWithFullBackups, String targetStorageVid) throws Throwable {
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
        TapeCartridgeExecutionOrderState tapeJobState = getTapeJobState(jobObjectRunContext);
        TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
        TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(targetCartridge);
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

        // The status is set back to ONLINE before the outcome is examined, so a WRITING status
        // from doBeforeCallPlugin does not last past any response.
        tapeCartridgeService.updateStatus(targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);

        // An OK or stopped response closes the activity with the event type taken from the
        // response and clears the UUID, so the next doBeforeCallPlugin starts a new operation.
        if (response.isOk() || response.isStopped()) { //if job is finished
            integration.generateActivity(targetCartridge, tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE, convertJobResponseToEventType(response), null, null,
                    getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
            tapeJobState.setTapeCartridgeOperationUuid(null);

            // isLast is true only when the failure path below has recorded an earlier, partly
            // written cartridge, and null otherwise; that record is then cleared so it applies to
            // one completion only.
            Boolean isLast = null;
            if (tapeJobState.getPreviousCartridgeUuid() != null) {
                isLast = true;
            }
            tapeJobState.setPreviousCartridgeUuid(null);

            dataCopyProcessingService.analyzeBackupObjectTarget(
                    runDataCopyResponse,
                    jobObjectRunContext.getSourceObject(),
                    jobObjectRunContext.getSrcInfo(),
                    response.isStopped(),
                    targetCartridge,
                    (BackupCopyJob) getLastPluginJob(),
                    jobObjectRunContext.getJobExecutionStep(), isLast,
                    jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());

            // A completed write marks the cartridge BACKUP; a stopped one keeps the state it
            // already has.
            TapeCartridge.TAPE_CARTRIDGE_STATE backupState = targetCartridge.getState();
            if (!response.isStopped()) {
                backupState = TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP;
            }

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            BackupObject targetBo = InventoryUtils.get(gr, sourceObject.getTargetVid());
            // Last-use information is updated only when the job object still points to an existing
            // target backup object.
            if (targetBo != null) {
                JobExecution lastJobExecution = gr.reattach(jobObjectRunContext.getJobExecutionStep().getJobExecution());
                tapeCartridgeService.updateLastInfo(targetCartridge, lastJobExecution.getStarted(), backupState);
            }
            tapeCartridgeService.checkUnscannedCartridges();
        } else if (response.isFail()) { //if job failed
            BackupCopyFinishedJobStateInfo jobStateInfo = getJobStateOnFailedResponse(runDataCopyResponse);
            // A failed response can still carry a plugin state of SUCCEEDED; that case is reported
            // as OK rather than FAILED.
            boolean jobStateInfoSucceeded = jobStateInfo != null &&
                    com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == jobStateInfo.getState();

            String reason = backupCopyRepositoryToTapeJobService.convertToReasonText(runDataCopyResponse.getPluginReason());
            // The latest alarm is looked up only when the plugin reason gives no text.
            Event latestEvent = reason == null ? backupCopyRepositoryToTapeJobService.getLatestAlarm(jobObjectRunContext.getJob(),
                    jobObjectRunContext.getSourceObject(), targetCartridge) : null;
            integration.generateActivity(targetCartridge, tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE,
                    jobStateInfoSucceeded ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED,
                    reason, latestEvent, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
            tapeJobState.setTapeCartridgeOperationUuid(null);

            // When something was copied before the failure, this cartridge is recorded as the
            // previous one, so that the next successful completion passes isLast as true. Its
            // target is analysed with isLast false and no custom retention, and the cartridge is
            // marked BACKUP_FULL.
            if (jobStateInfoSucceeded && jobStateInfo.getTotalCopied() > 0) {
                tapeJobState.setPreviousCartridgeUuid(targetCartridge.getUuid());
                alerter.l7info(Options.prefixedBy(targetCartridge),
                        "services.tape.jo.datacopy.to.tape.failed.and.coppied",
                        jobStateInfo.getTotalCopied());

                dataCopyProcessingService.analyzeBackupObjectTarget(
                        runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(),
                        response.isStopped(),
                        targetCartridge,
                        (BackupCopyJob) getLastPluginJob(),
                        jobObjectRunContext.getJobExecutionStep(),
                        false, null, null);

                SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
                BackupObject targetBo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (targetBo != null) {
                    JobExecution lastJobExecution = gr.reattach(jobObjectRunContext.getJobExecutionStep().getJobExecution());
                    tapeCartridgeService.updateLastInfo(targetCartridge, lastJobExecution.getStarted(), TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL);
                }
                tapeCartridgeService.checkUnscannedCartridges();
            }

            boolean isChangeTape = false;
            // A full cartridge is marked BACKUP_FULL and a write-protected one is flagged as
            // protected; both lead to a tape change.
            if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_FULL.equals(runDataCopyResponse.getPluginReason())) {
                isChangeTape = true;
                tapeCartridgeService.updateState(targetCartridge, TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL);
            } else if (ExtendedCallResult.REASON.INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED.equals(runDataCopyResponse.getPluginReason())) {
                tapeCartridgeService.updateProtect(targetCartridge.getId(), true);
                isChangeTape = true;
            }
            if (isChangeTape) {
                // Reattached so that the message below shows the cartridge with the state or
                // protection just stored.
                targetCartridge = gr.reattach(targetCartridge);
                alerter.l7info(Options.prefixedBy(targetCartridge), "services.tape.jo.datacopy.to.tape.incompleted", reason, StringUtils.toString(targetCartridge));
                try {
                    // If the eject fails, the error is only logged and the switch to another
                    // cartridge still goes ahead.
                    integration.ejectCartridge(jobObjectRunContext.getJob(), targetCartridge);
                } catch (Throwable t2) {
                    alerter.error(t2);
                }
                jobRunContext.setNextSavepoint(false); //write failed and some data was transferred (but not all). So do not create new savepoint
                // Prepared resources are reset before a new cartridge is selected; when selection
                // succeeds, the savepoint is created again and that result is returned in place of
                // this one.
                backupCopyRepositoryToTapeJobService.resetPreparedResourcesOnCartridgeFull(runJobObjectActionRequest);
                response = backupCopyRepositoryToTapeJobService.doSelect(runJobObjectActionRequest);
                if (response.isOk()) {
                    return createSavepoint(savepoint, jobObjectRunContext, jobObjectRunListener, fullBackup,
                            fullBackupMode, runJobObjectActionRequest, prevSpUuid, internalSpIdentifier, true, isIncrementalWithFullBackups);
                } else {
                    // A failed selection is returned as it is, without the reason text that the
                    // last line adds.
                    return response;
                }
            }
        } else {
            // Any other outcome still closes the activity, with the reason or latest alarm, and
            // clears the operation UUID.
            String reason = backupCopyRepositoryToTapeJobService.convertToReasonText(runDataCopyResponse.getPluginReason());
            Event latestEvent = reason == null ? backupCopyRepositoryToTapeJobService.getLatestAlarm(jobObjectRunContext.getJob(),
                    jobObjectRunContext.getSourceObject(), targetCartridge) : null;
            integration.generateActivity(targetCartridge, tapeJobState.getTapeCartridgeOperationUuid(),
                    AbstractTapeJobEvent.ACTION.WRITE, convertJobResponseToEventType(response), reason, latestEvent,
                    getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
            tapeJobState.setTapeCartridgeOperationUuid(null);
        }

        // Every path that does not return early gets the plugin reason converted to text.
        return response.setReason(backupCopyRepositoryToTapeJobService.convertToReasonText(runDataCopyResponse.getPluginReason()));
    }

    private boolean isForever(JobOptions.SAVEPOINT_RETENTION_MODE mode){
        // The call is made on the constant, so a null mode gives false instead of throwing.
        return JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER.equals(mode);
    }

    @Override
    protected void doAfterCopySavepoints(RunJobObjectActionRequest request) {
        try {
            final JobRunContext context = request.getContext().getParentContext();
            final Job job = context.getJob();
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            BackupObject targetBo = InventoryUtils.get(gr, sourceObject.getTargetVid());

            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType = context.getCustomKeepSavepointType();
            Integer customKeepSavepointCount = context.getCustomKeepSavepointCount();

            // Custom retention takes over only with a type and a positive count: the rule-based
            // maps and the removal list are cleared, and every added savepoint gets the same
            // expiry, computed once from the job start.
            if (customKeepSavepointType != null && (customKeepSavepointCount != null && customKeepSavepointCount > 0)) {
                if (this.expiredMap != null) {
                    this.expiredMap.clear();
                }
                if (this.neverExpiredList != null) {
                    this.neverExpiredList.clear();
                }
                if (this.savepointsToRemove != null) {
                    this.savepointsToRemove.clear();
                }
                DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(context.getJobStarted(), customKeepSavepointType, customKeepSavepointCount);
                this.addedSavepoints.forEach(sp -> {
                    DateTime time = this.expiredMap.put(sp.getCreated(), expired);
                });

            }

            // Expiry dates and previous UUIDs are written only when there is a target backup
            // object and this run added savepoints.
            if (targetBo != null && !addedSavepoints.isEmpty()) {
                JobExecution lastJobExecution = gr.reattach(request.getContext().getJobExecutionStep().getJobExecution());
                DateTime jobRunDateTime = lastJobExecution.getStarted();
                // FOREVER counts only without a custom retention setting; with one, the custom
                // expiry dates in expiredMap apply.
                final boolean isForever = isForever(job.getJobOptions().getSavepointRetentionMode()) && !this.jobRunContext.hasCustomRetentionSetting();
                tapeBackupService.updateExpiredDate(targetBo, jobRunDateTime, savepointsToRemove, this.expiredMap, this.neverExpiredList, isForever);

                updateTargetSavepointsPreviousUuid(request.getContext().getSourceObject());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Frees nothing itself; it asks the device integration to refresh the free space of the
     * cartridge's container.
     */
    private void updateTapeCartridgeFreeSpace(JobObjectRunContext jobObjectRunContext) {
        try {
            TapeCartridge targetCartridge = (TapeCartridge) getTargetStorage(jobObjectRunContext);
            TapeDevice targetDevice = tapeService.getTapeDeviceByAssignedCartridge(targetCartridge);
            TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(targetDevice);
            // A library supplies the drive that holds the cartridge; any other device is cast to
            // TapeDrive, and a failed cast is caught and logged like any other failure below.
            TapeCartridgeContainer tapeCartridgeContainer = targetDevice instanceof TapeLibrary ? targetCartridge.getLibraryDrive() : (TapeDrive) targetDevice;
            integration.updateTapeFreeSpace(tapeCartridgeContainer, targetCartridge);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Sorts the target's savepoints by creation time and gives each one whose previousUuid is null
     * the UUID of the savepoint before it. The first keeps its value, and values already set are
     * kept. For example, with A at 10:00, B at 11:00 with null and C at 12:00 already set, only B
     * changes, to A's UUID.
     */
    private void updateTargetSavepointsPreviousUuid(final SourceObject jobObject) throws Exception {
        // set savepoints previousUuid if created savepoints previousUuid is still null
        gr.write(() -> {
            SourceObject localSourceObject = gr.reattach(jobObject);
            BackupObject targetItem = InventoryUtils.get(gr, localSourceObject.getTargetVid());
            List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.emptyList();
            // Without a target or any savepoints, nothing is sorted or saved.
            if (targetSavepoints.isEmpty()) {
                return;
            }

            targetSavepoints.sort(java.util.Comparator.comparing(Savepoint::getCreated));
            for (int i = 1; i < targetSavepoints.size(); i++) {
                Savepoint currentSavepoint = targetSavepoints.get(i);
                Savepoint previousSavepoint = targetSavepoints.get(i - 1);
                if (currentSavepoint.getPreviousUuid() == null) {
                    currentSavepoint.setPreviousUuid(previousSavepoint.getUuid());
                }
            }

            gr.save(targetSavepoints);
        });

    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            // Releasing the transporter load is attempted first; if it fails, the error is only
            // logged so that super.postRun still runs.
            backupCopyRepositoryToTapeJobService.removeTransporterLoad(request);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return super.postRun(request);
    }

    @Override
    public SupportsCleanupJoRun.MODE getCleanupMode() {
        // ALWAYS lets the cleanup run after every main run, whatever its result.
        return SupportsCleanupJoRun.MODE.ALWAYS;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // The bandwidth allocation recorded in the run state is released once and its UUID
        // cleared. With no run context or no state, the result is skipped.
        if (jobRunContext != null) {
            TapeCartridgeExecutionOrderState state = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            if (state != null) {
                RunJobObjectActionResponse response = jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, state.getBandwidthAllocationRequestUuid());
                state.setBandwidthAllocationRequestUuid(null);
                return response;
            }
        }
        return RunJobObjectActionResponse.skipped();
    }

    @Override
    public void stop() {
        // After super.stop, the bandwidth allocation is stopped but its UUID is kept in the state,
        // so runCleanupAfterMainRun can still release it.
        super.stop();

        if (jobRunContext != null) {
            TapeCartridgeExecutionOrderState state = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            if (state != null) {
                jobRunAllocateBandwidthService.stop(state.getBandwidthAllocationRequestUuid());
            }
        }
    }
}
