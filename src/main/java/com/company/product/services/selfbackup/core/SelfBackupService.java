/*
 * Coordinates self-backup of the system itself: starting and stopping backups, restoring, and
 * applying retention, each either run inline or queued on the task executor under a system
 * account. It also keeps a process-wide progress state that is only touched under one lock and
 * read through copies. Which backup repositories receive self-backups is stored as
 * SelfBackupTarget records, alongside the first SelfBackupOptions record that holds schedule,
 * retention, encryption password and the all-repositories flag. A settings change flows from
 * applySettings through saveSettings, which rewrites targets and options in one write, to
 * applyOptions, which reloads the schedule and queues retention. checkAndRunSelfBackup gates a
 * synchronous backup on licensing and on multitenancy being off.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StartRestoreSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.model.SelfBackupTarget;
import com.company.product.services.selfbackup.core.operation.ApplyRetentionPolicyOperation;
import com.company.product.services.selfbackup.core.operation.ReloadBackupSystemScheduleOperation;
import com.company.product.services.selfbackup.core.operation.RunBackupSystemOperation;
import com.company.product.services.selfbackup.core.operation.RunRestoreSystemOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring-managed service whose operations, persistence helper and alerter are injected fields; it
 * adds the request dispatch, target bookkeeping and state handling on top of them.
 */
@Service
public class SelfBackupService {

    @Autowired
    private RunBackupSystemOperation runBackupSystemOperation;
    @Autowired
    private RunRestoreSystemOperation runRestoreSystemOperation;
    @Autowired
    private ApplyRetentionPolicyOperation applyRetentionPolicyOperation;
    @Autowired
    private ReloadBackupSystemScheduleOperation reloadBackupSystemScheduleOperation;

    @Autowired
    protected BackupService backupService;
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Persistence helper used for every read and write of targets, options and repositories here:
     * reattach, get, save, remove and attribute-based queries.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    @Autowired
    private TimezoneManagementService timezoneManagementService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    protected LicensingService licensingService;

    /**
     * Alerter that records added mappings, applied settings and errors from this service.
     */
    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    /**
     * Window, in minutes, passed to the schedule conflict check in hasScheduleConflicts.
     */
    private final static int MAX_ESTIMATION_WITHIN_MINUTES = 2;

    /**
     * Static, so every instance of this class shares one state object; all reads and writes go
     * through STATE_LOCK, and readers get a copy from getStateCopy rather than this object.
     */
    private static final SelfBackupState SELF_BACKUP_STATE = new SelfBackupState();
    private static final Object STATE_LOCK = new Object();

    /**
     * Async requests are queued and report their outcome through request.success or
     * request.failure; sync requests run on the caller's thread. Either way, anything thrown while
     * running or queuing is wrapped in SelfBackupServiceException.
     */
    public void startBackupSystem(StartBackupSystemRequest request) throws SelfBackupServiceException {
        try {
            if (request.isAsync()) {
                // The closure runs later on an executor thread, so its failures go to
                // request.failure; the outer catch only sees errors raised while queuing.
                enqueue("selfbackup.start.backup.system.task", factory -> {
                    try {
                        runBackupSystemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                runBackupSystemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Same dispatch pattern as startBackupSystem, but calls stop on the backup operation.
     */
    public void stopBackupSystem(StopBackupSystemRequest request) throws SelfBackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("selfbackup.stop.backup.system.task", factory -> {
                    try {
                        runBackupSystemOperation.stop(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                runBackupSystemOperation.stop(request);
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Same dispatch pattern as startBackupSystem, but runs the restore operation.
     */
    public void startRestoreSystem(StartRestoreSystemRequest request)throws SelfBackupServiceException{
        try {
            if (request.isAsync()) {
                enqueue("selfbackup.restore.system.task", factory -> {
                    try {
                        runRestoreSystemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                runRestoreSystemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }



    /**
     * Same dispatch pattern as startBackupSystem, running the retention operation; applyOptions
     * calls this with an async request.
     */
    public void applyRetentionPolicy(ApplyRetentionPolicyRequest request) throws SelfBackupServiceException{
        try {
            if (request.isAsync()) {
                enqueue("selfbackup.restore.apply.retention.policy.task", factory -> {
                    try {
                        applyRetentionPolicyOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                applyRetentionPolicyOperation.run(request);
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }


    /**
     * Reads the savepoint's JSON metadata with the shared Gson instance. The result is false when
     * the metadata is null, when parsing throws, or when reading the flag throws, for example
     * because parsing returned null.
     */
    public boolean isEncrypted(Savepoint sp){
        String metadataString = sp.getMetadata();
        boolean isEncrypted = false;
        if (metadataString != null){
            try {
                com.company.product.services.selfbackup.core.SelfBackupMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(
                        metadataString,
                        com.company.product.services.selfbackup.core.SelfBackupMetadata.class);
                isEncrypted = metadata.isEncrypted();
            } catch (Throwable e) {
            }
        }
        return isEncrypted;
    }

    /**
     * Converts the checked BackupServiceException into an unchecked RuntimeException, so callers
     * need no throws clause.
     */
    public boolean hasSelfBackups(){
        try {
            long count = backupService.getSelfBackupCount();
            return count > 0;
        } catch (BackupServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the copy inside the lock, so the copy's fields all come from one update and never mix
     * values from two.
     */
    public SelfBackupState getStateCopy() {
        SelfBackupState state;
        synchronized (STATE_LOCK) {
            state = new SelfBackupState(SELF_BACKUP_STATE);
        }
        return state;
    }

    /**
     * Resets to ABSENT only when the current state is terminal, so a running operation is never
     * dismissed. The nested updateState call takes STATE_LOCK again, which works because Java
     * monitors are reentrant.
     */
    public void dismissState() {
        synchronized (STATE_LOCK) {
            if (SELF_BACKUP_STATE.getState().isTerminal()) {
                updateState(SelfBackupState.STATE.ABSENT, null, null, null);
            }
        }
    }

    /**
     * Sets all four fields in one locked step. A null mode, reason or listener clears the previous
     * value instead of keeping it.
     */
    public void updateState(SelfBackupState.STATE state, @N SelfBackupState.MODE mode, @N String failureReason, @N ProgressListener progressListener) {
        synchronized (STATE_LOCK) {
            SELF_BACKUP_STATE.setState(state).setMode(mode).setFailureReason(failureReason).setProgressListener(progressListener);
        }
    }

    /**
     * Returns early when containMapping is true: either every repository is already covered, or a
     * target row exists. This avoids a second target row for the same repository.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void addMapping(BackupRepository backupRepository) throws SelfBackupServiceException {
        try {
            if (containMapping(backupRepository)){
                return;
            }
            doAddMapping(backupRepository);
            alerter.l7info("selfbackup.mapping.added", backupRepository.getName());

        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Logs the failure message before wrapping it, so the cause is recorded even if the caller
     * discards the exception.
     */
    public boolean isMatchedPassword(StartRestoreSystemRequest request) throws SelfBackupServiceException{
       try{
           return   runRestoreSystemOperation.isMatchedPassword(request);
       }
       catch(Exception ex)
       {
           alerter.error(ex.getMessage());
           throw new SelfBackupServiceException(ex);
       }
    }

    /**
     * Reattaches the repository to the current session before reading its state. Repositories with
     * a pending create or import, and federated repositories or their members, are skipped without
     * error. New targets keep their backups when later removed.
     */
    private void doAddMapping(BackupRepository backupRepository) throws SelfBackupServiceException {
        try {
            backupRepository = gr.reattach(backupRepository);
            StateInfo stateInfo = backupRepository.getStateInfo();
            if (stateInfo.getChangeStatus().createIsPending()
                    || stateInfo.getChangeStatus().importIsPending()
                    || backupRepository.isFederatedRepositoryMember()
                    || backupRepository.isFederatedRepository()){
                return;
            }
            SelfBackupTarget target = new SelfBackupTarget()
                    .setDestroyBackupsOnRemove(false)
                    .setRepository(backupRepository)
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            gr.save(target);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Resolves each id and maps it in order; the first failure stops the loop and is wrapped, so
     * later ids are not processed.
     */
    private void addMapping(List<Long> brIdList) throws SelfBackupServiceException{
        try {
            for (Long brId: brIdList){
                BackupRepository br = gr.get(BackupRepository.class, brId);
                doAddMapping(br);
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Deletes every SelfBackupTarget whose repository attribute matches, not just one.
     */
    public void removeMapping(BackupRepository backupRepository) throws SelfBackupServiceException {
        try {
            gr.removeByAttribute(SelfBackupTarget.class, null, "repository", backupRepository);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Deletes all SelfBackupTarget records; saveSettings uses this when switching to
     * all-repositories mode.
     */
    private void removeAllMappings() throws SelfBackupServiceException {
        try {
            gr.removeByAttribute( SelfBackupTarget.class, null);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Processes ids in order; a failure on one id aborts the remaining ids.
     */
    private void removeMappingAndSavepoints(List<Long> brIdList) throws SelfBackupServiceException {
        try {
            for (Long brId: brIdList){
                removeMappingAndSavepoints(brId);
            }
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Does nothing when the repository has no target. Otherwise only the first target's destroy
     * flag is checked, and only the first self-backup object is removed. That removal is queued
     * async and silent, and the mapping is deleted right away without waiting for it.
     */
    private void removeMappingAndSavepoints(Long brId) throws SelfBackupServiceException {
        try {
            BackupRepository br = gr.get(BackupRepository.class, brId);
            List<SelfBackupTarget> targets = gr.getMultipleByAttribute(SelfBackupTarget.class, null, "repository", br);
            if (targets.isEmpty()){
                return;
            }
            SelfBackupTarget target = targets.get(0);
            if (target.getDestroyBackupsOnRemove()){
                List<BackupObject> boList = backupService.getSelfBackupObject(br);
                if (!boList.isEmpty()){
                    RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.SELF_BACKUP)
                            .setBo(boList.get(0))
                            .setDestroy(true);
                    request.setAsync(true);
                    request.setSilent(true);
                    backupService.removeBackupObject(request);
                }
            }
            removeMapping(br);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Computes a difference against the stored targets. For example, with existing {1, 2} and
     * requested {2, 3}, id 3 is added, id 1 is removed with its savepoints, and 2 is left alone.
     * Additions run before removals.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setMappings(List<Long> brIdList) throws SelfBackupServiceException {
        try {
            List<Long> removeIds = new ArrayList<>();
            List<Long> addIds = new ArrayList<>();
            List<SelfBackupTarget> existingList = gr.getAll(SelfBackupTarget.class);
            List<Long> existingBrIds = existingList.stream()
                    .map(target -> target.getRepository().getId())
                    .collect(Collectors.toList());
            for (Long brId : brIdList){
                if (!existingBrIds.contains(brId)){
                    addIds.add(brId);
                }
            }
            for (Long brId : existingBrIds){
                if (!brIdList.contains(brId)){
                    removeIds.add(brId);
                }
            }
            addMapping(addIds);
            removeMappingAndSavepoints(removeIds);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Persists the settings first, then applies them, so the schedule reload in applyOptions reads
     * the saved options. Any failure is wrapped, and the alert is then skipped.
     */
    public void applySettings(ApplySettingsRequest request) throws SelfBackupServiceException{
        try {
            saveSettings(request.isAllRepositories(),
                    request.getRepositoryIds(),
                    request.getRetention(),
                    request.getSchedule(),
                    request.getEncryptionPasswordId(),
                    request.isIncludeFileIndexingData());
            applyOptions();
            alerter.l7info("selfbackup.settings.applied", request);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Runs inside gr.write so that the target changes and the options update happen together. In
     * all-repositories mode the explicit targets are dropped, because containMapping and
     * getSelfBackupTargets then look at every repository.
     */
    private void saveSettings(boolean allRepositories,
                              List<Long> repositoryIds,
                              int retention,
                              String schedule,
                              @N Long encryptionPasswordId,
                              boolean includeFileIndexingData) throws SelfBackupServiceException {
        try {
            gr.write(() -> {
                if (allRepositories){
                    removeAllMappings();
                } else {
                    setMappings(repositoryIds);
                }
                SelfBackupOptions sbOptions = getSelfBackupOptions();
                Schedule newSchedule = ScheduleUtils.fromDailyScheduleString(schedule);
                Schedule oldSchedule = ScheduleUtils.fromDailyScheduleString(sbOptions.getSchedule());
                // Only a previous schedule that parses to non-null can count as changed; on first
                // configuration the last run attempt is left as it is.
                boolean isScheduleChanged = (oldSchedule != null) && !oldSchedule.equals(newSchedule);
                sbOptions
                        .setAllRepositories(allRepositories)
                        .setSchedule(schedule)
                        .setRetention(retention)
                        .setUpdated(DatetimeUtils.getCurrentDatetime())
                        .setIncludeFileIndexingData(includeFileIndexingData)
                        .setEncryptionPasswordId(encryptionPasswordId);
                // a changed schedule starts counting from scratch
                if (isScheduleChanged){
                    sbOptions.setLastScheduledRunAttempt(null);
                }
                gr.save(sbOptions);
            });
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Reloads the backup schedule from the stored options, then queues retention asynchronously. A
     * failure to queue is only logged, so applySettings still completes, but an exception from the
     * schedule reload is not caught here.
     */
    private void applyOptions(){
        reloadBackupSystemScheduleOperation.run(getSelfBackupOptions());
        ApplyRetentionPolicyRequest applyRequest;
        try {
            applyRequest = new ApplyRetentionPolicyRequest(null);
            applyRequest.setAsync(true);
            applyRetentionPolicy(applyRequest);
        } catch (SelfBackupServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Sets whether removeMappingAndSavepoints also destroys the repository's self-backup when this
     * target is removed. The target is reattached first so that the change is saved to the current
     * session.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void setDestroyBackupsOnRemove(SelfBackupTarget target, boolean isDestroy) throws SelfBackupServiceException {
        try {
            target = gr.reattach(target);
            target
                    .setDestroyBackupsOnRemove(isDestroy)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(target);
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * True in all-repositories mode or when an explicit target row exists for this repository.
     */
    public boolean containMapping(BackupRepository backupRepository) throws SelfBackupServiceException{
        SelfBackupOptions sbOptions = getSelfBackupOptions();
        return sbOptions.getAllRepositories() || isBackupTarget(backupRepository);
    }

    /**
     * Counts the target rows for the repository instead of loading them; any count above zero
     * means it is a target.
     */
    public boolean isBackupTarget(BackupRepository br) throws SelfBackupServiceException {
        try {
            int targetSize = gr.getInstanceCount(SelfBackupTarget.class, null, "repository", br);
            return targetSize > 0;
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Returns the first options record, or null when none exist; several callers in this class
     * dereference the result directly.
     */
    public SelfBackupOptions getSelfBackupOptions() {
        List<SelfBackupOptions> options = gr.getAll(SelfBackupOptions.class);
        if (options.size() == 0){
            return null;
        }
        return options.get(0);
    }

    /**
     * Returns the first options record whose updated time is strictly after the given time, or
     * null. A caller can use this to tell whether the settings changed since a known moment.
     */
    public SelfBackupOptions getSelfBackupOptionsByUpdated(DateTime lastUpdated) {
        List<FilterCriterion> cris = new ArrayList<>();
        cris.add(FilterCriterion.create("updated", FilterCriterion.TYPE.GT, lastUpdated));
        List<SelfBackupOptions> options = gr.getList(SelfBackupOptions.class, Filter.create().setCriteria(cris)).getList();
        if (options.size() == 0){
            return null;
        }
        return options.get(0);
    }

    /**
     * In all-repositories mode, every repository is listed and passed through
     * filterUnsupportedSelfBackupTargets. Otherwise the mapped repositories are returned as they
     * are; doAddMapping already excluded federated ones when the mappings were created.
     */
    public List<BackupRepository> getSelfBackupTargets(){
        SelfBackupOptions options = getSelfBackupOptions();
        List<BackupRepository> brList;
        if (options.getAllRepositories()){
            brList = gr.getAll(BackupRepository.class);
            brList = filterUnsupportedSelfBackupTargets(brList);
        } else {
            List<SelfBackupTarget> sbTargets = gr.getAll(SelfBackupTarget.class);
            brList = sbTargets.stream()
                    .map(SelfBackupTarget::getRepository)
                    .collect(Collectors.toList());
        }
        return brList;
    }

    /**
     * The start time is today at 02:00, built as a Joda DateTime in the default zone and converted
     * to java.sql.Time. The timezone comes from the system formats; if it is set to
     * AUTOMATIC_DETECTION, the detected zone is used instead.
     */
    public Schedule getDefaultSchedule(){
        DateTime current = DatetimeUtils.getCurrentDatetime();
        DateTime dateTime = new DateTime(current.getYear(), current.getMonthOfYear(), current.getDayOfMonth(), 2, 0);
        java.sql.Time startTimeOfDay = new java.sql.Time(dateTime.getMillis());
        String defaultTimezone = systemFormatsResolver.getDefaultTimezone();
        if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone)){
            defaultTimezone = timezoneManagementService.detectTimezone();
        }
        return Schedule.createDaily(null,
                null,
                startTimeOfDay,
                null,
                defaultTimezone,
                127,
                null);
    }

    /**
     * Builds a new list of repositories that are not of the device type, not SaaS storage, not
     * federated and not federated members; the input list is left unchanged.
     */
    public List<BackupRepository> filterUnsupportedSelfBackupTargets(List<BackupRepository> brList){
        List<BackupRepository> list = new ArrayList<>();
        for (BackupRepository br : brList){
            if (!br.isDellEmcDevice()
                    && br.getDataStorageType() != BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY
                    && !br.isFederatedRepository()
                    && !br.isFederatedRepositoryMember())
            {
                list.add(br);
            }
        }
        return list;
    }

    /**
     * The stored schedule is anchored to the last scheduled run attempt, so the calculation starts
     * from there. A conflict is reported only when that schedule parses, its on-value is positive
     * and the calculation finds an overlap within the two-minute window, using the system's first
     * day of the week.
     */
    public boolean hasScheduleConflicts(Schedule target){
        SelfBackupOptions selfBackupOptions = getSelfBackupOptions();
        String selfBackupScheduleString = selfBackupOptions.getSchedule();
        Schedule selfBackupSchedule = ScheduleUtils.fromDailyScheduleString(selfBackupScheduleString);
        ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
        if (selfBackupSchedule != null){
            selfBackupSchedule.setReferenceTime(selfBackupOptions.getLastScheduledRunAttempt());
        }
        return selfBackupSchedule != null
                && selfBackupSchedule.getOn() > 0
                && scheduleCalculationService.hasScheduleConflicts(selfBackupSchedule, target, MAX_ESTIMATION_WITHIN_MINUTES, fdow);
    }

    /**
     * Starts a synchronous backup with a USER initiator, but only when the licence allows it
     * (defaulting to false) and multitenancy mode is off. Returns false only when something
     * throws; it also returns true when no backup ran because there were no targets or the checks
     * failed.
     */
    public boolean checkAndRunSelfBackup(){
        try {
            boolean selfBackupCanStart = licensingService.canDo(LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, false);
            if (selfBackupCanStart
                    && !MultitenancyInfoService.isMultitenancyModeEnabled()){
                List<BackupRepository> brList = getSelfBackupTargets();
                if (brList.size() > 0){
                    Long protectionPasswordId = getSelfBackupOptions().getEncryptionPasswordId();
                    StartBackupSystemRequest request = new StartBackupSystemRequest(brList, protectionPasswordId);
                    request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.USER);
                    startBackupSystem(request);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
        return true;
    }

    /**
     * Queues the closure under a localized task name, running as a system account rather than the
     * calling user.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }

    /**
     * Removal is allowed only when no options record uses this credential's id as the encryption
     * password; the blocking records are returned with the response.
     */
    public OperationCheckResponse canRemove(Credential credential) throws SelfBackupServiceException {
        try {
            List<SelfBackupOptions> dependentItems = getByCredentialId(credential.getId());
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Looks up options records by matching the encryptionPasswordId attribute against the given
     * credential id.
     */
    private List<SelfBackupOptions> getByCredentialId(Long id) {
        return gr.getMultipleByAttribute(SelfBackupOptions.class, null, "encryptionPasswordId", id);
    }


}
