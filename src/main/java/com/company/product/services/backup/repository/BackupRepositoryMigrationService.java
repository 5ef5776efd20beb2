/*
 * Moves a backup object's savepoints, one at a time and in list order, from one member of a
 * federated repository onto another member, by running a plugin backup-copy job for each
 * savepoint. runMigration loops over the savepoints. For each one, runMigrationSavepoint picks a
 * target member, takes a shared lock on it, reserves transporter load and target space, builds and
 * runs the plugin job, and records the new savepoint. A RepositoryMigrationContext carries state
 * between savepoints and retries: the held lock, the transporter loads, the last plugin request,
 * the plugin custom state, the excluded members and the retry counters.
 * handleRetryMigrateSavepoint decides whether a failed savepoint is retried on the same target,
 * retried on a different member, or ends the run.
 */
package com.company.product.services.backup.repository;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.dto.BackupObjectMigrationInfo;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError12;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError18;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError20;
import com.company.product.services.backup.core.event.backupmigration.FederatedBackupMigrationRetryEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.RunRepositoryMigrationResponse;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.listener.BackupMigrationCustomStateListenerImpl;
import com.company.product.services.backup.repository.listener.BackupMigrationProgressListenerImpl;
import com.company.product.services.backup.repository.listener.MigrationPluginEventListener;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVolatileObjectListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorServiceException;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BackupRepositoryMigrationService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;
    @Autowired
    private RunAsService runAsService;
    @Autowired
    private LockService lockService;
    @Autowired
    private PluginEventIntegration migratePluginEventIntegration;
    @Autowired
    protected SavepointService savepointService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;
    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;
    @Autowired
    private FederatedErrorHandingService federatedErrorHandingService;
    @Autowired
    private FileIndexingService fileIndexingService;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Serves two purposes: the disk count assumed when no allocated load exists for the source
     * transporter, and the number of GENERIC_TASK units requested on the target transporter.
     */
    private static final int DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING = 1;

    /**
     * Passed to assignTransporterNonJobLoad as the wait limit for target load, 60 * 60 = 3600.
     */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 60 * 60;

    /**
     * Returns succeeded only after every savepoint in migrationInfo has migrated. It returns the
     * first failure for which handleRetryMigrateSavepoint chooses no retry, so a run can stop
     * part-way with earlier savepoints already moved.
     */
    public RunRepositoryMigrationResponse runMigration(RepositoryMigrationContext context,
            ProgressListener pl,
            BackupRepository federatedRepository,
            BackupRepository federatedMember,
            BackupObjectMigrationInfo migrationInfo)
            throws JobRunnerException {
        BackupObject backupObject = migrationInfo.getBackupObject();
        List<Savepoint> savepointList = migrationInfo.getSavepointList();

        // One state object is shared by all savepoints of this backup object, so a later savepoint
        // can see which member and transporter the previous one used and detect a change.
        FederatedBackupCopyState backupCopyState = new FederatedBackupCopyState();
        int currentProgress = 0;
        // Records every member that has received a savepoint in this run, so a member chosen again
        // is not treated as empty.
        List<Long> migratedRepositoryMemberIds = new ArrayList<>();
        alerter.setLogPrefix(Options.prefixedBy(backupObject));
        // The index advances only on success, which is why the loop header has no increment step.
        // A retry runs the same savepoint again, and a failure with no retry returns from the
        // method.
        for (int savepointIndex = 0, totalSavepoint = savepointList.size(); savepointIndex < totalSavepoint; ) {
            Savepoint savepoint = savepointList.get(savepointIndex);
            DateTime startedDate = DateTime.now();

            // Every savepoint in the list needs an entry in the progress map, because the value is
            // unboxed into an int.
            int savepointProgress = migrationInfo.getSavepointProgresses().get(savepoint.getId());
            // Gives this savepoint its own slice of the overall progress. For example, with
            // weights 30 and 70, the first savepoint reports inside 0..30 and the second inside
            // 30..100.
            ProgressListener savepointPl =
                    pl.withSpan(currentProgress, currentProgress + savepointProgress, true);
            currentProgress += savepointProgress;

            alerter.l7info("activity.backup.federated.repo.migration.sp.start",
                    savepoint.getUuid(), backupObject.getName(), federatedMember.getName(),
                    federatedRepository.getName());
            RunRepositoryMigrationResponse response =
                    runMigrationSavepoint(context, savepointPl, federatedRepository, federatedMember, backupObject,
                            savepoint, backupCopyState, migratedRepositoryMemberIds);
            alerter.l7info("activity.backup.federated.repo.migration.sp" + ".finish", savepoint.getUuid(),
                    response.getResult(), response.getReason(),
                    response.getFederatedRepositoryReason(), response.toString());

            // Clears the retry type before the result is judged. After a success, the next
            // savepoint therefore starts with NONE and selects its target member afresh instead of
            // reusing the old state as a normal retry would.
            context.setRetryType(RepositoryMigrationContext.RETRY_TYPE.NONE);
            if (!response.isSuccess()) {
                RepositoryMigrationContext.RETRY_TYPE retryType =
                        handleRetryMigrateSavepoint(context, backupCopyState, federatedMember, backupObject, savepoint,
                                response, startedDate);
                // The open plugin job is closed before a retry only when the target member will
                // change or nothing more will run. A normal retry keeps the same job open, because
                // runMigrationSavepoint did not close it either.
                if (context.getLastRunRequest() != null && (!retryType.willRetry()
                        || retryType.willRetryFederated())) {
                    closeLastPluginCall(context, backupObject);
                }

                if (!retryType.willRetry()) {
                    return response;
                }

                // The count logged below belongs to the kind of retry chosen: the normal counter,
                // or the federated counter when the target member will change.
                int retryCount = context.getRetryCount();
                if (retryType.willRetryFederated()) {
                    // Keeps the failed target member out of the next selection, so a federated
                    // retry lands on a different member.
                    context.addExcludedRepositoryId(backupCopyState.getTargetRepository().getId());
                    retryCount = context.getRetryFederatedCount();
                }

                context.setRetryType(retryType);
                alerter.l7info("activity.backup.federated.repo.migration.sp.retry.starting", savepoint.getUuid(),
                        retryType, retryCount);
                // Moves currentProgress back by this savepoint's weight and resets its slice to 0,
                // so the retry reports over the same range again. With weights 30 and 70, a retry
                // of the first savepoint goes back to 0 and spans 0..30 again.
                savepointPl.report(0);
                currentProgress = currentProgress - savepointProgress;
            } else {
                savepointIndex++;
            }
        }
        return RunRepositoryMigrationResponse.succeeded();
    }

    /**
     * Migrates one savepoint and turns every outcome into a response, never an exception: the
     * outer catch maps any Throwable to failed(false) carrying the root-cause message. Early
     * returns for stop, selection, lock or load problems happen before the plugin call. Those
     * paths release the reserved target space themselves through releaseTargetSpace, because only
     * the inner try's finally releases it on the plugin path.
     */
    private RunRepositoryMigrationResponse runMigrationSavepoint(RepositoryMigrationContext context,
            ProgressListener pl,
            BackupRepository federatedRepository,
            BackupRepository sourceRepository,
            BackupObject backupObject,
            Savepoint savepoint,
            FederatedBackupCopyState backupCopyState,
            List<Long> migratedRepositoryMemberIds) {
        try {
            SourceObjectInfo srcInfo = new SourceObjectInfo(InventoryTypeService.toVid(backupObject),
                    backupObject.getName(),
                    backupObject.getId(),
                    backupObject.getHvType(),
                    false);

            // From here on, log lines are prefixed by the savepoint rather than by the backup
            // object set in runMigration.
            alerter.setLogPrefix(Options.prefixedBy(savepoint));
            // This is the source-side load taken before the run. Its allocated load later sets the
            // plugin's disk count, and an empty map is used when it is missing.
            AssignTransporterLoadResponse detectionResponse = context.getSourceTransporterLoadResponse();

            boolean fullBackup = Savepoint.TYPE.FULL.equals(savepoint.getType());
            // Full-backup mode is always ACTIVE here. Whether a full copy happens at all depends
            // on the savepoint type and on whether the target member changes.
            JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;

            // Replaces the caller's object with one reattached inside a read closure, with its
            // savepoints loaded. The selector and the previous-savepoint lookup both walk that
            // list.
            backupObject = getTargetBackupObject(backupObject);

            if (pl.isStopped()) {
                // stopped
                return RunRepositoryMigrationResponse.stopped();
            }

            // The member that currently holds the savepoint can never be chosen as its target.
            context.addExcludedRepositoryId(savepoint.getActualRepositoryId());

            FederatedBackupCopyState federatedBackupCopyState;
            // A normal retry reuses the member chosen on the failed attempt. The first attempt and
            // a federated retry both ask the selector again, which also reserves space on the
            // chosen member.
            if (context.isNormalRetry()) {
                federatedBackupCopyState = backupCopyState;
            } else {
                try {
                    federatedBackupCopyState =
                            getFederatedBackupCopyState(federatedRepository, backupObject, savepoint, fullBackup,
                                    backupCopyState,
                                    migratedRepositoryMemberIds, context.getExcludedRepositoryIds());
                } catch (FederatedRepositoryMemberSelectorServiceException t) {
                    alerter.error(t);
                    // A selection failure stops migration of further backups. The selector has
                    // already raised an alarm naming the cause.
                    return RunRepositoryMigrationResponse.failed(false)
                            .setRelatedToTargetRepository(true)
                            .setContinueToOtherBackups(false);
                }
            }
            // A new target member has no chain for this backup object to build on, so the copy
            // becomes full even for an incremental savepoint.
            if (federatedBackupCopyState.isChangeTargetMember()) {
                fullBackup = true;
            }

            BackupRepository targetStorage = federatedBackupCopyState.getTargetRepository();
            if (!migratedRepositoryMemberIds.contains(targetStorage.getId())) {
                migratedRepositoryMemberIds.add(targetStorage.getId());
            }

            // The shared lock on the previous member is released before a lock on the new member
            // is requested. Only one target lock is kept in the context at a time.
            if (federatedBackupCopyState.isChangeTargetMember() && context.getTargetRepositoryLock() != null) {
                //Release lock of old target repository
                lockService.unlock(context.getTargetRepositoryLock());
                context.setTargetRepositoryLock(null);
            }

            // A lock is held across savepoints while the member stays the same, so it is requested
            // only when none is held yet or it was just released above.
            if (context.getTargetRepositoryLock() == null) {
                //Acquire lock of new target repository
                LockRequest lockRequest =
                        LockRequest.shared(targetStorage, LockOwner.create(Lang.get("services.backup.repo.lock.owner" +
                                        ".base",
                                Lang.get("services.backup.repo.lock.migrate"))),
                                true,
                                LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT);
                LockResult lockResult = lockService.lock(lockRequest);
                // When the lock is not granted, the reason reported is the reason of the first
                // blocking lock. The failure may be retried, and migration of other backups may go
                // on.
                if (lockResult.notGranted()) {
                    // stopped or locking failed
                    releaseTargetSpace(federatedBackupCopyState, savepoint);
                    return RunRepositoryMigrationResponse.failed(true)
                            .setReason(lockResult.getFirstBlockingLockInfo().getLockReason().toString())
                            .setRelatedToTargetRepository(true)
                            .setContinueToOtherBackups(true);
                }

                context.setTargetRepositoryLock(lockResult);
            }

            AssignTransporterLoadResponse previousTransporterLoadResponse = context.getTargetTransporterLoadResponse();

            // When source and target share one transporter host, no separate target load is
            // needed, and any target load left from an earlier savepoint is given back.
            if (sourceRepository.getTransporterHost().getId().equals(targetStorage.getTransporterHost().getId())) {
                if (previousTransporterLoadResponse != null) {
                    transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(previousTransporterLoadResponse.getRequestId()));
                    context.setTargetTransporterLoadResponse(null);
                }
            } else {
                // A target load is kept across savepoints unless the transporter changes. It is
                // then released before a load on the new host is requested, so at most one target
                // load is held.
                if (previousTransporterLoadResponse != null && federatedBackupCopyState.isChangeTargetTransporter()) {
                    transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(previousTransporterLoadResponse.getRequestId()));
                    context.setTargetTransporterLoadResponse(null);
                }

                if (previousTransporterLoadResponse == null || federatedBackupCopyState.isChangeTargetTransporter()) {
                    //Assign load to target transporters
                    AssignTransporterLoadResponse transporterLoadResponse =
                            assignTransporterLoad(pl, targetStorage, backupObject, savepoint);
                    AssignTransporterLoadResponse.RESULT loadResponseResult = transporterLoadResponse.getResult();

                    // Any result other than SATISFIED gives up the space reserved for this
                    // savepoint. STOPPED ends the run without moving to other backups, while other
                    // results are reported as a retriable failure that may continue with other
                    // backups.
                    if (!loadResponseResult.equals(AssignTransporterLoadResponse.RESULT.SATISFIED)) {
                        //Failed or stopped
                        releaseTargetSpace(federatedBackupCopyState, savepoint);
                        if (loadResponseResult.equals(AssignTransporterLoadResponse.RESULT.STOPPED)) {
                            return RunRepositoryMigrationResponse.stopped().setContinueToOtherBackups(false);
                        } else {
                            String reason = Lang.get("activity.backup.federated.repo.migration.transporters" + "" +
                                    ".not.satisfied", loadResponseResult);
                            return RunRepositoryMigrationResponse.failed(true)
                                    .setReason(reason)
                                    .setRelatedToTargetRepository(true)
                                    .setContinueToOtherBackups(true);
                        }
                    }
                    context.setTargetTransporterLoadResponse(transporterLoadResponse);
                }
            }

            // When the target member changes, the target info can drop the existing target backup
            // or the saved plugin state. The result is stored back into the context, which makes
            // it the state that closeLastPluginCall later passes to the plugin.
            GetTargetInfoResponse targetInfo = getTargetInfo(context, federatedBackupCopyState, backupObject);
            context.setCustomState(targetInfo.getCustomState());

            // Stays null and is passed on as the plugin job's internal source identifier.
            String internalSpIdentifier = null;
            String prevSavepointUuid = null;

            // Null when the target holds no earlier savepoint of this backup. The plugin job then
            // gets no previous target savepoint to build on.
            Savepoint previousSavepoint = getPreviousSavepoint(savepoint, targetInfo, targetStorage);
            if (previousSavepoint != null) {
                prevSavepointUuid = previousSavepoint.getUuid();
            }

            // Without a source load response, the empty map makes getDisksToProcess fall back to
            // one disk. The bandwidth limit argument is null.
            ExecuteJobRequest pluginJobRequest =
                    preparePluginCall(savepoint.getUuid(),
                            detectionResponse != null ? detectionResponse.getAllocatedLoad() : new HashMap<>(),
                            savepoint.getCreated(),
                            BasicAccountInfo.createSystem(),
                            pl,
                            fullBackup,
                            fullBackupMode,
                            null,
                            sourceRepository,
                            targetStorage,
                            prevSavepointUuid,
                            internalSpIdentifier,
                            savepoint,
                            targetInfo,
                            backupObject,
                            context);
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            // The holder creates the plugin instance for whatever hypervisor type it is asked for.
            // Here that is the backup object's type, converted to a plugin type, with a plugin log
            // service that writes to both alerters.
            HypervisorPluginHolder jobServiceHolder =
                    new HypervisorPluginHolder(hvType -> {
                        PluginConstants.PLUGIN_TYPE type = PluginDtoHelperService.toPluginType(hvType);
                        return pluginService.createPluginInstance(type, pluginLogService);
                    });
            JobService pluginJobService = jobServiceHolder.getJobService(backupObject.getHvType());
            RunDataCopyRequest request = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(null);
            // Starts as true so that an exception thrown before a response exists still closes the
            // plugin job in the finally block.
            boolean closePluginCall = true;
            try {
                // Stored before the call, so closeLastPluginCall can find the job even when
                // runDataCopyCall throws or the job is kept open for a normal retry.
                context.setLastRunRequest(request);

                RunDataCopyResponse runDataCopyResponse = runDataCopyCall(request);
                if (JobObjectRunStrategy.ACTION_RESULT.OK.equals(runDataCopyResponse.getResult())) {
                    // Only a successful copy is accounted. A null result, meaning the plugin
                    // reported no finished copy with exactly one savepoint, adds nothing to the
                    // context and clones no file index.
                    Savepoint migratedSavepoint = doAfterMigrateSavepointSuccess(savepoint, runDataCopyResponse,
                            targetStorage, backupObject);
                    if (migratedSavepoint != null) {
                        context.addMigratedSavepoint(migratedSavepoint);
                        processCopyFileIndexingData(sourceRepository, savepoint, targetStorage, migratedSavepoint,
                                backupObject);
                    }
                }

                RunRepositoryMigrationResponse response = createResponse(runDataCopyResponse, targetStorage);
                // The job is left open only for a retriable failure. On a normal retry the next
                // attempt reuses the request kept in the context. If the retry decision later
                // changes the member or ends the run, runMigration closes it.
                closePluginCall = response.isSuccess()
                        || response.isStopped()
                        || (response.isFailed() && !response.isRetry());
                return response;
            } catch (Throwable t) {
                // Logs the failure here and rethrows it, so the finally block still runs before
                // the outer catch turns it into a failed response.
                alerter.error(t);
                throw t;
            } finally {
                if (closePluginCall) {
                    closeLastPluginCall(context, backupObject);
                    context.setLastRunRequest(null);
                }

                // Gives back the space reserved during member selection, whether the copy
                // succeeded, failed or threw.
                if (federatedBackupCopyState.getTargetRepository() != null) {
                    // release the space on storage of the target run
                    String sourceRunnerName = Lang.get("activity.backup.federated.repo.migration.name",
                            federatedBackupCopyState.getTargetRepository().getName());
                    federatedRepositorySpaceUsageStatisticService.removeSpaceForJobRun(sourceRunnerName, savepoint,
                            savepoint,
                            federatedBackupCopyState.getTargetRepository());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            // Any failure that reaches this point is reported as not retriable, with the root
            // cause's message as the reason.
            return RunRepositoryMigrationResponse.failed(false).setReason(Utils.getRootCause(t).getMessage());
        }
    }

    /**
     * Used on the early-return paths that never reach the finally block above, so the space
     * reserved by getFederatedBackupCopyState is not left counted against the member.
     */
    private void releaseTargetSpace(FederatedBackupCopyState state, Savepoint savepoint) {
        if (state.getTargetRepository() != null) {
            String sourceRunnerName = Lang.get("activity.backup.federated.repo.migration.name",
                    state.getTargetRepository().getName());
            federatedRepositorySpaceUsageStatisticService.removeSpaceForJobRun(sourceRunnerName, savepoint,
                    savepoint, state.getTargetRepository());
        }
    }

    /**
     * Copying the file index is best effort: any error is logged and the migration still counts as
     * a success. Nothing happens when no savepoint was created or no request could be built.
     */
    private void processCopyFileIndexingData(BackupRepository sourceBackupRepository,
            Savepoint sourceSavepoint, BackupRepository targetBackupRepository, Savepoint targetSavepoint,
            BackupObject backupobject) {
        try {
            if (targetSavepoint != null) {
                CloneIndexRequest request = createCloneFileIndexingDataRequest(sourceBackupRepository, sourceSavepoint,
                        targetBackupRepository, targetSavepoint, backupobject);
                if (request != null) {
                    fileIndexingService.cloneIndex(request);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns null when either repository is missing or the source savepoint has no file-indexing
     * record. It throws when either repository UUID resolves to null. The same backup object UUID
     * is used for both source and target.
     */
    private CloneIndexRequest createCloneFileIndexingDataRequest(BackupRepository sourceBackupRepository,
            Savepoint sourceSavepoint,
            BackupRepository targetBackupRepository,
            Savepoint targetSavepoint,
            BackupObject backupobject)
            throws JobRunnerException {
        if (sourceBackupRepository != null && targetBackupRepository != null) {
            FileIndexingSavepoint sourceFileIndexingSavepoint =
                    fileIndexingService.getFileIndexingSavepointsBySavepointId(sourceSavepoint.getId());
            if (sourceFileIndexingSavepoint == null) {
                return null;
            }

            // For a federated repository, the UUID is that of the member holding the savepoint. So
            // the source side names the old member and the target side names the member the new
            // savepoint was accounted on.
            String sourceBackupRepositoryUuid =
                    getTargetBackupRepositoryUuid(sourceBackupRepository, sourceSavepoint);
            String targetBackupRepositoryUuid = getTargetBackupRepositoryUuid(targetBackupRepository, targetSavepoint);
            if (sourceBackupRepositoryUuid != null && targetBackupRepositoryUuid != null) {
                return new CloneIndexRequest().setTargetJobId(sourceFileIndexingSavepoint.getJobId())
                        .setTargetJobName(sourceFileIndexingSavepoint.getJobName())
                        .setVmName(backupobject.getName())
                        .setTargetSavepointCreated(targetSavepoint.getCreated())
                        .setTargetSavepointId(targetSavepoint.getId())
                        .setSourceSavepointId(sourceSavepoint.getId())
                        .setSourceBackupObjectUuid(backupobject.getUuid())
                        .setSourceBackupRepositoryUuid(sourceBackupRepositoryUuid)
                        .setTargetBackupObjectUuid(backupobject.getUuid())
                        .setTargetBackupRepositoryUuid(targetBackupRepositoryUuid);
            } else {
                // This exception is caught by processCopyFileIndexingData, so it only produces a
                // log entry.
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.storage.uuid.null",
                        sourceBackupRepositoryUuid, targetBackupRepositoryUuid));
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves the repository that physically holds the savepoint. A federated repository is
     * replaced by the member given by the savepoint's actual repository id, and any other
     * repository answers with its own UUID.
     */
    private String getTargetBackupRepositoryUuid(BackupRepository backupRepository, Savepoint savepoint) {
        if (backupRepository.isFederatedRepository()) {
            BackupRepository repositoryMember =
                    gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
            return repositoryMember.getUuid();
        } else {
            return backupRepository.getUuid();
        }
    }

    /**
     * Turns the plugin's finished-copy report into a savepoint on the target member. It returns
     * null unless the last job state is a finished backup copy with exactly one savepoint.
     * Failures in accounting or saving propagate to the caller, while volatile-object and
     * encryption-metadata errors are only logged.
     */
    private Savepoint doAfterMigrateSavepointSuccess(Savepoint sourceSavepoint,
            RunDataCopyResponse runDataCopyResponse,
            BackupRepository targetRepositoryMember,
            BackupObject targetBackupObject) throws BackupServiceException, SavepointServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof BackupCopyFinishedJobStateInfo)) {
            return null;
        }

        AbstractPluginBackupObject backupObject =
                ((BackupCopyFinishedJobStateInfo) lastJobState).getBackupObject();
        // A report with zero or several savepoints does not identify which one was created, so
        // nothing is accounted.
        if (backupObject.getSavepoints().size() != 1) {
            return null;
        }

        AbstractPluginSavepoint psp = backupObject.getSavepoints().get(0);
        AccountBackupObjectSavepointRequest request =
                new AccountBackupObjectSavepointRequest().setBo(targetBackupObject)
                        .setSp(psp)
                        .setActualTargetStorage(targetRepositoryMember);
        AccountBackupObjectSavepointResponse savepointResponse =
                backupService.accountBackupObjectSavepoint(request);
        Savepoint targetSavepoint = null;
        if (savepointResponse.getSp() != null) {
            // The accounted savepoint is reattached before it is changed, and the saved instance
            // replaces it for the later steps.
            targetSavepoint = gr.reattach(savepointResponse.getSp());

            // Mark the new savepoint as pending migration
            targetSavepoint.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            targetSavepoint = gr.save(targetSavepoint);

            try {
                // Registers the new savepoint as a volatile object under its repository id, marked
                // not obsolete immediately. A failure here is logged and does not undo the
                // accounting.
                ReportObjectCreatedRequest createRequest =
                        new ReportObjectCreatedRequest().setHvType(CommonConstants.HvType.NONE)
                                .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.SAVEPOINT.toString())
                                .setObjectType(ResourceConstants.TYPE.SAVEPOINT)
                                .setObjectIdentifier(targetSavepoint.getId().toString())
                                .setParentIdentifier(targetSavepoint.getActualRepositoryId().toString())
                                .setObjectName(targetSavepoint.getName())
                                .setObsoleteImmediately(false);
                volatileObjectService.create(createRequest);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
            }

            // Encryption settings come from the source savepoint. The target gets matching options
            // and metadata only when the source uses backup encryption.
            BackupEncryptionInfo encryptionInfo =
                    savepointEncryptionOptionsService.getSavepointEncryptionInfo(sourceSavepoint, null);
            if (encryptionInfo != null && encryptionInfo.isUseBackupEncryption()) {
                updateSavepointOptions(sourceSavepoint, targetSavepoint, encryptionInfo);

                try {
                    EditSavepointMetadataRequest editSavepointMetadataRequest =
                            new EditSavepointMetadataRequest(targetSavepoint).setBackupEncryptionInfo(encryptionInfo);
                    byte[] savepointMetadata = savepointService.editSavepointMetadata(editSavepointMetadataRequest);
                    savepointService.updateSavepointMetadata(targetSavepoint, savepointMetadata);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

        return targetSavepoint;
    }

    /**
     * Gives the target savepoint encryption options that carry the source's password id. It
     * creates and links them when the target has none yet, and otherwise updates the existing
     * ones. Any exception is logged and not rethrown.
     */
    private void updateSavepointOptions(Savepoint sourceSavepoint, Savepoint targetSavepoint,
            BackupEncryptionInfo backupEncryptionInfo) {
        try {
            SavepointEncryptionOptions sourceEncryptOption = savepointEncryptionOptionsService.get(sourceSavepoint);
            SavepointEncryptionOptions spEncryptOption = savepointEncryptionOptionsService.get(targetSavepoint);
            if (spEncryptOption == null) {
                spEncryptOption = savepointEncryptionOptionsService.createSavepointEncryptionOptions(backupEncryptionInfo,
                        targetSavepoint, sourceEncryptOption.getPasswordId());
                // The saved options are linked to the target savepoint, and the savepoint is saved
                // again so the link is stored.
                spEncryptOption = gr.save(spEncryptOption);
                targetSavepoint.setSavepointEncryptionOptions(spEncryptOption);
                gr.save(targetSavepoint);
                return;
            }

            spEncryptOption =
                    savepointEncryptionOptionsService.updateSavepointEncryptionOptions(spEncryptOption,
                            backupEncryptionInfo, targetSavepoint, sourceEncryptOption.getPasswordId());
            gr.save(spEncryptOption);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Null input passes through. Otherwise the object is reattached and its savepoint collection
     * initialized inside a read closure, so callers receive it with its savepoints already loaded.
     */
    private BackupObject getTargetBackupObject(BackupObject backupObject) throws Exception {
        if (backupObject == null) {
            return null;
        }

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBackupObject = gr.reattach(backupObject);
                gr.initialize(localBackupObject.getSavepoints());
                return (T) localBackupObject;
            }
        });
    }

    /**
     * Runs the plugin job synchronously and converts its result. The elapsed time in milliseconds
     * is the difference between two clock readings taken around execute. Any Throwable becomes a
     * non-retriable failure whose reason is the Throwable.
     */
    protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
        try {
            JobService pluginJobService = request.getPluginJobService();
            ExecuteJobRequest pluginRequest = request.getPluginRequest();
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
            DateTime start = DatetimeUtils.getCurrentDatetime();
            ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
            long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();
            // A null plugin response is logged with the "not available" text in every field
            // instead of failing on the missing reason.
            final String NA = Lang.get("common.na");
            alerter.l7info("activity.backup.federated.repo.migration" + ".savepoint.processing.call.finish",
                    pluginResponse == null ? NA : pluginResponse.getResult(),
                    pluginResponse == null ? NA : pluginResponse.canRetry(),
                    pluginResponse == null ? NA : pluginResponse.getReasonInfo().getReason(),
                    pluginResponse == null ? NA :
                            Utils.getDescription(pluginResponse.getReasonInfo().getException()),
                    RenderingUtils.prettyMilliseconds(durationMs));

            // The last state reported to the job's progress listener is what
            // doAfterMigrateSavepointSuccess later reads to find the created savepoint.
            JobStateInfo lastReport = pluginRequest.getJobProgressListener().getLastReport();

            return createPluginCallResponse(pluginResponse, durationMs, lastReport);
        } catch (Throwable t) {
            alerter.error(t);
            return RunDataCopyResponse.failed(false).setReason(t);
        }
    }

    /**
     * Builds the backup-copy job and its listeners for one savepoint. It throws
     * FeatureNotSupportedException when the savepoint is encrypted with a password that is not
     * known, when either storage is not a BackupRepository, and when the source item's source type
     * has no matching plugin value, through valueOf.
     */
    protected ExecuteJobRequest preparePluginCall(String spUuid,
            Map<Long, LoadDetailsHolder> allocatedLoad,
            DateTime spCreated,
            BasicAccountInfo accountInfo,
            ProgressListener pl,
            boolean fullBackup,
            JobConstants.FULL_BACKUP_MODE fullBackupMode,
            @N Long bandwidthLimit,
            BackupObjectStorage sourceStorage,
            BackupObjectStorage targetStorage,
            String prevSavepointUuid,
            String internalSpIdentifier,
            Savepoint savepoint,
            GetTargetInfoResponse targetInfo,
            BackupObject sourceItem,
            RepositoryMigrationContext context)
            throws Exception {
        String jobName =
                Lang.get("activity.backup.federated.repo.migration.name", sourceStorage.getName());
        BackupCopyJobImpl pluginJob = new BackupCopyJobImpl();
        BackupObject targetItem = targetInfo.getTarget();
        TransporterHost sourceTransporter = getTransporterHost(sourceStorage);
        TransporterHost targetTransporter = getTransporterHost(targetStorage);
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        TransporterHostInfo targetTransporterInfo = PluginDtoHelperService.toPluginType(targetTransporter);
        // The disk count is taken from the load allocated to the source transporter, not the
        // target.
        int disksToProcess = getDisksToProcess(allocatedLoad, sourceTransporter.getId());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter);

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode =
                getNetworkAccelerationMode(sourceTransporter, targetTransporter);
        BackupEncryptionInfo backupEncryptionInfo =
                savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, null);
        // An encrypted savepoint whose password still has to be supplied cannot be copied, so the
        // job is never started.
        if (backupEncryptionInfo != null && backupEncryptionInfo.isUseBackupEncryption() &&
                backupEncryptionInfo.isNeedPassword()) {
            throw new FeatureNotSupportedException("unknown savepoint encryption password");
        }
        // Each plugin job gets a fresh random UUID. A retry in the same request keeps the same
        // job, while a rebuilt request gets a new one.
        pluginJob.setUuid(UUID.randomUUID().toString())
                .setName(jobName)
                .setJobStartDate(spCreated)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupDataStorage(getPluginBackupDataStorage(sourceStorage))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(spUuid)
                .setSourceSavepointMetadata(editSourceMetadata(savepoint, backupEncryptionInfo))
                .setTargetBackupDataStorage(getPluginBackupDataStorage(targetStorage))
                .setTargetBackupObject(targetItem == null ? null :
                        new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setPreviousTargetSavepointIdentifier(prevSavepointUuid)
                .setInternalSourceIdentifier(internalSpIdentifier)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setProfilingEnabled(false)
                .setBandwidthLimit(bandwidthLimit)
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.valueOf(sourceItem.getSourceType().name()))
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid());
        pluginJob.setCustomState(targetInfo.getCustomState());

        // Plugin progress is forwarded to the caller's progress listener, which is also what
        // runMigration resets when it retries.
        BackupMigrationProgressListenerImpl jpl =
                new BackupMigrationProgressListenerImpl(alerter,
                        runAsService,
                        sourceItem.getName(),
                        sourceItem.getName(), accountInfo,
                        pl);
        // Changes to the plugin custom state go to a listener that holds the context, which is how
        // the context's custom state is kept for retries and for closing.
        BackupMigrationCustomStateListenerImpl csl =
                new BackupMigrationCustomStateListenerImpl(alerter, runAsService, gr, sourceItem.getRepository(),
                        savepoint, accountInfo, context);

        PluginEventListener jel =
                createPluginEventListener(accountInfo, savepoint, sourceItem, InventoryTypeService.toVid(targetStorage),
                        sourceTransporter, targetTransporter);

        JobVolatileObjectListener vol =
                new JobVolatileObjectListenerImpl(volatileObjectService,
                        runAsService,
                        accountInfo,
                        null,
                        EventConstants.ACTIVITY.BACKUP_REPO_MIGRATION);

        // Locks taken by the plugin are owned under the job name and use the same lock reason as
        // the target-repository lock.
        PluginLockService pluginLockService =
                new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(jobName),
                        LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, accountInfo);
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener(pl))
                .setJobEventListener(jel)
                .setLockService(pluginLockService);

    }

    /**
     * The plugin sees the job as stopped exactly when the caller's progress listener is stopped.
     */
    private JobStopListener getPluginStopListener(ProgressListener pl) {
        return pl::isStopped;
    }

    private PluginEventListener createPluginEventListener(BasicAccountInfo accountInfo,
            Savepoint savepoint,
            BackupObject sourceBackup,
            String targetStorageVid,
            TransporterHost sourceTransporter,
            TransporterHost targetTransporter) {
        return new MigrationPluginEventListener(EventConstants.SOURCE.BACKUP_REPO_MIGRATION,
                EventConstants.ACTIVITY.BACKUP_REPO_MIGRATION, migratePluginEventIntegration, alerter, accountInfo,
                savepoint,
                sourceBackup, targetStorageVid, sourceTransporter, targetTransporter, null);
    }

    /**
     * Only BackupRepository storages can be converted. Any other storage type throws
     * FeatureNotSupportedException.
     */
    private PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) {
        if (backupObjectStorage instanceof BackupRepository) {
            return PluginDtoHelperService.toPluginType(backupObjectStorage, false);
        } else {
            throw new FeatureNotSupportedException("Backup object storage unsupported");
        }
    }

    /**
     * Produces the source savepoint's metadata bytes, marked as migrated by the federated
     * repository named in the savepoint. The repository is looked up by the savepoint's federated
     * repository id.
     */
    private byte[] editSourceMetadata(Savepoint savepoint, BackupEncryptionInfo backupEncryptionInfo) {
        BackupRepository federatedRepository =
                gr.get(BackupRepository.class, savepoint.getFederatedRepositoryId());
        String migratingDependUuid = federatedRepository.getUuid();
        EditSavepointMetadataRequest request = new EditSavepointMetadataRequest(savepoint)
                .setExpired(savepoint.getExpirationDate())
                .setMigratedByFederatedRepositoryUuid(migratingDependUuid)
                .setBackupEncryptionInfo(backupEncryptionInfo);

        return savepointService.editSavepointMetadata(request);
    }

    /**
     * Returns the repository's transporter host. Storages of any other type throw instead of
     * returning null.
     */
    protected TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage)
            throws Exception {
        TransporterHost th = null;
        if (backupObjectStorage instanceof BackupRepository) {
            th = ((BackupRepository) backupObjectStorage).getTransporterHost();
        } else {
            throw new FeatureNotSupportedException("Storage is invalid");
        }
        return th;
    }

    /**
     * Reads the GENERIC_TASK load allocated to the given transporter. When that transporter has no
     * entry, an error listing the whole map is logged and 1 is returned. For example, a map
     * holding only transporter 5 with 4 generic tasks gives 4 for id 5 and 1 for id 7.
     */
    private int getDisksToProcess(Map<Long, LoadDetailsHolder> allocatedLoad, long transporterId) {
        LoadDetailsHolder loadDetailsHolder = allocatedLoad.get(transporterId);
        if (loadDetailsHolder == null) {
            alerter.l7error("services.jobrunner.jo.action.backup.sp.no.allocated.load",
                    transporterId, new SerializationUtils.PrettyPrintingMap(allocatedLoad).toString());
            // Assume it will be default of 1
            return DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING;
        }
        return loadDetailsHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
    }

    /**
     * Maps the data-copy result onto a migration response. Only a failure carries a reason, the
     * federated-repository reason and the target-repository flag, both derived from the plugin
     * event id. A result other than OK, FAILED or STOPPED throws.
     */
    protected RunRepositoryMigrationResponse createResponse(RunDataCopyResponse original,
            BackupRepository targetStorage) {
        RunRepositoryMigrationResponse response;
        switch (original.getResult()) {
            case OK:
                response = RunRepositoryMigrationResponse.succeeded();
                break;
            case FAILED:
                // The retry flag of the copy result is carried over, and it later decides whether
                // runMigrationSavepoint leaves the plugin job open.
                response = RunRepositoryMigrationResponse.failed(original.getRetry())
                        .setReason(original.getReason())
                        .setFederatedRepositoryReason(federatedErrorHandingService.getFederatedRepositoryReason(
                                original.getPluginEventId(), original.getReason(), targetStorage))
                        .setRelatedToTargetRepository(federatedErrorHandingService.isErrorRelatedToTargetRepository(
                                original.getPluginEventId()));
                break;
            case STOPPED:
                response = RunRepositoryMigrationResponse.stopped();
                break;
            default:
                throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
        }
        return response;
    }

    /**
     * Turns the raw plugin result into a copy response. A null plugin result counts as a retriable
     * failure, and every response carries the last job state and the duration.
     */
    private RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse,
            long durationMs,
            JobStateInfo lastReport) {
        RunDataCopyResponse response;
        if (pluginResponse == null) {
            response = RunDataCopyResponse.failed(true)
                    .setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
        } else {
            ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
            switch (pluginResponse.getResult()) {
                case OK:
                    response = RunDataCopyResponse.succeeded();
                    break;
                case FAILED:
                    // The reason prefers the plugin's reason code. When the code is null or NONE,
                    // the exception description is used, or an empty string when there is no
                    // exception. For example, a code of NONE with an exception gives that
                    // exception's description, while any other code gives the code's name.
                    response = RunDataCopyResponse.failed(pluginResponse.canRetry())
                            .setReason(reasonInfo.getReason() == null
                                    || reasonInfo.getReason() == ExtendedCallResult.REASON.NONE ?
                                    reasonInfo.getException() == null ?
                                            "" : Utils.getDescription(reasonInfo.getException()) :
                                    reasonInfo.getReason().name())
                            .setPluginEventId(pluginResponse.getEvent() != null ?
                                    pluginResponse.getEvent().getOriginalId() : null);
                    break;
                case STOPPED:
                    response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
                    break;
                default:
                    throw new FeatureNotSupportedException("plugin response type is not supported");
            }
            // The reason code is copied for every handled result type, not only for failures.
            response.setPluginReason(reasonInfo.getReason());
        }
        response.setLastPluginJobState(lastReport).setDurationMs(durationMs);
        return response;
    }

    /**
     * When the target member changes to one with no copy of this backup, the target object is
     * dropped and the plugin is given the UUID to use for the new backup. Saved custom state is
     * passed on only for a normal retry, and otherwise the job starts without it. With no member
     * change, the existing target and the context's state are reused.
     */
    protected GetTargetInfoResponse getTargetInfo(RepositoryMigrationContext context,
            FederatedBackupState federatedBackupState,
            BackupObject targetItem) {
        if (federatedBackupState != null && federatedBackupState.isChangeTargetMember()) {
            if (federatedBackupState.getBackupObjectUuidForEmptyMember() != null) {
                targetItem = null;
            }

            return new GetTargetInfoResponse().setTarget(targetItem)
                    .setCustomState(context.isNormalRetry() ? context.getCustomState() : null)
                    .setCustomTargetBackupUuid(federatedBackupState.getBackupObjectUuidForEmptyMember());
        } else {
            return new GetTargetInfoResponse().setTarget(targetItem)
                    .setCustomState(context.getCustomState())
                    .setCustomTargetBackupUuid(null);
        }
    }

    /**
     * Asks the selector for a target member, raises an alarm and throws when none is available,
     * and otherwise reserves the required space on that member. It then records in the shared
     * state whether the member, or its transporter, differs from the previous savepoint's target.
     */
    private FederatedBackupCopyState getFederatedBackupCopyState(BackupRepository targetFederatedBr,
            BackupObject targetBackupObject,
            Savepoint savepoint,
            boolean isFullBackup,
            FederatedBackupCopyState backupCopyState,
            List<Long> migratedRepositoryMemberIds,
            List<Long> excludedRepositoryIds)
            throws FederatedRepositoryMemberSelectorServiceException {
        SelectFederatedRepositoryResponse response =
                federatedRepositoryMemberSelectorService.selectTargetRepositoryMember(targetFederatedBr, savepoint,
                        targetBackupObject,
                        isFullBackup, excludedRepositoryIds);
        alerter.l7error(Options.prefixedBy(targetFederatedBr),
                "activity.backup.federated.repo.migration.sp.select.target.finish",
                savepoint.getUuid(), response.toString());
        if (!response.isSuccess()) {
            BackupObject sourceBo =
                    gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            BackupRepository sourceMemberRepo =
                    gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
            String reason = Lang.get("activity.backup.federated.repo.migration.sp.select.target.failed",
                    targetFederatedBr.getName(), savepoint.getUuid(), response.getReason());
            // The alarm separates lack of space on the federated repository from every other
            // selection failure. Both cases then throw with the same localized reason.
            if (response.isOutOfSpace()) {
                //Alarm
                alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION,
                        new BackupMigrationError18(sourceMemberRepo, sourceBo, targetFederatedBr));
            } else {
                //Alarm
                alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION,
                        new BackupMigrationError12(sourceMemberRepo, sourceBo, reason));
            }
            throw new FederatedRepositoryMemberSelectorServiceException(reason);
        }

        if (backupCopyState == null) {
            backupCopyState = new FederatedBackupCopyState();
        }

        // Blocking a space on storage of target
        String sourceRunnerName = Lang.get("activity.backup.federated.repo.migration.name",
                response.getBackupRepository().getName());
        // This reservation is given back by releaseTargetSpace or by the finally block in
        // runMigrationSavepoint.
        federatedRepositorySpaceUsageStatisticService.addSpaceForJobRun(sourceRunnerName, savepoint, savepoint,
                response.getBackupRepository(), response.getSpaceRequired());

        BackupRepository previousTargetRepository = backupCopyState.getTargetRepository();
        BackupRepository targetRepository = response.getBackupRepository();
        // The first selection, with no previous target, always counts as a member change. For
        // example, previous member 4 and new member 4 give false, and new member 6 gives true when
        // a target object exists.
        boolean changeTargetMember = previousTargetRepository == null ||
                (targetBackupObject != null && !targetRepository.getId().equals(previousTargetRepository.getId()));
        // A member counts as empty when it is new to this run and the backup object has none of
        // its savepoints on it. Only then is a fresh backup UUID handed to the plugin.
        boolean newTargetMemberIsEmpty =
                changeTargetMember && !migratedRepositoryMemberIds.contains(targetRepository.getId()) &&
                        targetBackupObject.getSavepoints().stream().noneMatch(sp -> sp.getActualRepositoryId().equals(targetRepository.getId()));
        // A transporter change needs an earlier target. On the first selection it is false, and
        // runMigrationSavepoint then assigns the target load because none is held yet.
        boolean isChangeTargetTransporter = changeTargetMember && previousTargetRepository != null &&
                !targetRepository.getTransporterHost().getId().equals(previousTargetRepository.getTransporterHost().getId());
        backupCopyState.setSpaceRequired(response.getSpaceRequired())
                .setChangeTargetTransporter(isChangeTargetTransporter)
                .setFederatedRepository(targetFederatedBr)
                .setTargetRepository(targetRepository)
                .setChangeTargetMember(changeTargetMember)
                .setBackupObjectUuidForEmptyMember(targetBackupObject != null && newTargetMemberIsEmpty ?
                        targetBackupObject.getUuid() : null)
                .addSelectedRepositoryIdHistory(targetRepository.getId())
                .setRetryToSelectOtherTargetRepository(false)
                .setAvailableMemberRemain(response.getAvailableMemberRemain());
        backupCopyState.setSourceSavepoint(savepoint);
        alerter.l7info(Options.prefixedBy(targetFederatedBr), "activity.backup.federated.repo.migration" + ".sp" +
                ".select.success", backupCopyState.toString());
        return backupCopyState;
    }

    /**
     * Requests one GENERIC_TASK unit on the target repository's transporter host. The wait can be
     * cut short when the caller's progress listener is stopped.
     */
    private AssignTransporterLoadResponse assignTransporterLoad(ProgressListener pl,
            BackupRepository br,
            BackupObject backupObject,
            Savepoint savepoint) {
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return pl.isStopped();
            }
        };
        TransporterHost transporterHost = gr.reattach(br.getTransporterHost());
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        mapLoad.put(transporterHost.getId(),
                new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK,
                        DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING)));

        AssignTransporterNonJobLoadRequest loadRequest =
                new AssignTransporterNonJobLoadRequest(mapLoad,
                        TRANSPORTER_LOAD_TIMEOUT,
                        transportLoadStopListener,
                        new RequestDescription(Lang.get("services.backup.federated.operation.transporter.load" +
                                ".target.title", savepoint.getName(),
                                backupObject.getName(), br.getName()),
                                br.getId()),
                        false);
        return transporterService.assignTransporterNonJobLoad(loadRequest);
    }

    /**
     * Closes the plugin job of the request stored in the context. It first gives the job the
     * latest target backup object and custom state, so the plugin closes against them. Nothing
     * happens when no request or plugin request is stored, and any error is logged instead of
     * thrown.
     */
    public void closeLastPluginCall(RepositoryMigrationContext context, BackupObject backupObject)
            throws JobRunnerException {
        try {
            RunDataCopyRequest runDataCopyRequest = context.getLastRunRequest();
            if (runDataCopyRequest == null || runDataCopyRequest.getPluginRequest() == null) {
                return;
            }

            JobService pluginJobService = runDataCopyRequest.getPluginJobService();
            ExecuteJobRequest pluginRequest = runDataCopyRequest.getPluginRequest();
            Job pluginJob = pluginRequest.getJob();
            // The job is cast to BackupCopyJobImpl, which is the type preparePluginCall creates.
            if (pluginJob != null && backupObject != null) {
                ((BackupCopyJobImpl) pluginJob).setTargetBackupObject(new JobObjectInfo(backupObject.getUuid(),
                        backupObject.getName()));
            }

            if (pluginJob instanceof StatefulJob) {
                ((StatefulJob) pluginJob).setCustomState(context.getCustomState());
            }

            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());
            CloseJobRequest closeJobRequest =
                    new CloseJobRequest()
                            .setJob(pluginJob)
                            .setCustomStateListener(pluginRequest.getCustomStateListener())
                            .setStopListener(pluginRequest.getJobStopListener())
                            .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                            .setJobEventListener(pluginRequest.getJobEventListener());
            pluginJobService.close(closeJobRequest);
            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Picks the retry type for a failed savepoint and waits before returning it. A normal retry
     * sleeps for the configured interval and increments the normal counter. A federated retry
     * sleeps for one second, increments the federated counter and resets the normal one. Any
     * failure, including an interrupted sleep or an unparsable setting, is rethrown wrapped in a
     * RuntimeException.
     */
    private RepositoryMigrationContext.RETRY_TYPE handleRetryMigrateSavepoint(RepositoryMigrationContext context,
            FederatedBackupCopyState backupCopyState,
            BackupRepository federatedMember,
            BackupObject backupObject,
            Savepoint savepoint,
            RunRepositoryMigrationResponse response,
            DateTime startedDate) {
        try {
            // A stopped run, or a failure marked as not continuing to other backups, is never
            // retried.
            if (!response.isContinueToOtherBackups() || response.isStopped()) {
                return RepositoryMigrationContext.RETRY_TYPE.NONE;
            }

            boolean isFederatedErrorRelated = response.isRelatedToTargetRepository();
            List<String> settings = settingsService.getValues("system.job.run.retry.count",
                    "system.job.run.retry.interval",
                    "system.job.run.lock.source.vm",
                    "system.job.run.retry.critical.errors");
            // The settings are read by position. Entry 0 is the retry count, entry 1 the interval
            // in minutes and entry 3 the flag for retrying critical errors.
            int maxRetryCount = Integer.parseInt(settings.get(0));
            int retryIntervalMinutes = Integer.parseInt(settings.get(1));
            int maxRetryFederated = 3;
            boolean retryCriticalErrors = settings.get(3) != null && Boolean.parseBoolean(settings.get(3));
            // For example, an interval of 5 minutes sleeps 300000 ms before a normal retry.
            long retryInMs = TimeUnit.MINUTES.toMillis(retryIntervalMinutes);
            long retryInMsForFederatedError = 1000L;
            boolean hasAvailableMemberRemain = backupCopyState.hasAvailableMemberRemain();
            // At most three federated retries are allowed, and each one also needs another member
            // still available for selection.
            boolean canRetryFederatedRepository = context.getRetryFederatedCount() < maxRetryFederated
                    && hasAvailableMemberRemain;

            RepositoryMigrationContext.RETRY_TYPE retryType = RepositoryMigrationContext.RETRY_TYPE.NONE;
            alerter.l7info("activity.backup.federated.repo.migration.sp" + ".retry.checking", savepoint.getUuid(),
                    maxRetryCount,
                    maxRetryFederated, retryInMs, retryInMsForFederatedError, response.toString(), context.toString());

            // An error tied to the target repository goes straight to a federated retry. Other
            // errors retry normally while they are retriable, or always when critical errors are
            // configured to retry, until the count exceeds the limit. After that they may switch
            // member. A non-retriable error switches member directly when it can.
            if (!isFederatedErrorRelated) {
                if (response.isRetry() || retryCriticalErrors) {
                    // The test is strictly greater than, so with a limit of 3 a count of 3 still
                    // retries normally and only a count of 4 moves to a federated retry.
                    if (context.getRetryCount() > maxRetryCount) {
                        if (canRetryFederatedRepository) {
                            retryType = RepositoryMigrationContext.RETRY_TYPE.FEDERATED;
                        }
                    } else {
                        retryType = RepositoryMigrationContext.RETRY_TYPE.NORMAL;
                    }
                } else if (canRetryFederatedRepository) {
                    retryType = RepositoryMigrationContext.RETRY_TYPE.FEDERATED;
                }
            } else if (canRetryFederatedRepository) {
                retryType = RepositoryMigrationContext.RETRY_TYPE.FEDERATED;
            }

            alerter.l7info("activity.backup.federated.repo.migration.sp.retry.finish", savepoint.getUuid(),
                    retryType);
            switch (retryType) {
                case NORMAL:
                    int secondSpent = Seconds.secondsBetween(startedDate, DatetimeUtils.getCurrentDatetime()).getSeconds();
                    alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION,
                            new FederatedBackupMigrationRetryEvent(federatedMember, secondSpent,
                                    retryInMs, response.getFederatedRepositoryReason()));
                    // Blocks the calling thread for the whole interval. A stop request during the
                    // wait is only seen after it ends.
                    Thread.sleep(retryInMs);
                    context.increaseRetry();
                    break;

                case FEDERATED:
                    alerter.alarmError(EventConstants.SOURCE.BACKUP_REPO_MIGRATION,
                            new BackupMigrationError20(federatedMember, backupObject,
                                    backupCopyState.getTargetRepository(),
                                    response.getFederatedRepositoryReason()));
                    Thread.sleep(retryInMsForFederatedError);
                    context.increaseRetryFederated();
                    context.setRetryCount(0);
                    break;
                default:
                    break;
            }

            return retryType;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Chooses AUTO acceleration only when the licence check passes and the target transporter
     * exists and differs from the source. A missing target or a shared host gives NONE.
     */
    private JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceNode,
            TransporterHost targetNode) {
        boolean canUseCompression =
                licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_COMPRESSION, false);
        boolean useCompression = canUseCompression && targetNode != null &&
                !targetNode.getId().equals(sourceNode.getId());
        return useCompression ? JobConstants.NETWORK_ACCELERATION_MODE.AUTO :
                JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * Uses the same licence check and host comparison as getNetworkAccelerationMode, so data
     * encryption is on exactly when acceleration is AUTO.
     */
    private boolean isUseEncryptionMode(TransporterHost sourceNode, TransporterHost targetNode) {
        boolean canUseCompression =
                licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_COMPRESSION, false);
        return canUseCompression && targetNode != null && !targetNode.getId().equals(sourceNode.getId());
    }

    /**
     * Runs inside a read closure so the target object can be reattached and its savepoints walked.
     * When there is no target object, the list is empty and the result is null.
     */
    private Savepoint getPreviousSavepoint(Savepoint savepointToAdd, GetTargetInfoResponse targetInfo,
            BackupRepository targetStorage) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Savepoint previousSavepoint = null;
                BackupObject targetItem = gr.reattach(targetInfo.getTarget());
                List<Savepoint> targetSavepoints =
                        targetItem != null ? targetItem.getSavepoints() : Collections.emptyList();
                // Take the last listed savepoint on the target storage that was created before the
                // current savepoint, regardless of whether it is deleted.
                for (Savepoint targetSavepoint : targetSavepoints) {
                    // Only savepoints on this target member that were created strictly earlier
                    // qualify. A savepoint created at the same instant is not taken as the
                    // previous one.
                    if (targetStorage.getId().equals(targetSavepoint.getActualRepositoryId())
                            && targetSavepoint.getCreated().isBefore(savepointToAdd.getCreated())) {
                        previousSavepoint = targetSavepoint;
                    }
                }

                return (T) previousSavepoint;
            }
        });
    }
}
