/*
 * Runs the data-copy action of a backup copy job for one source object. On the first call it works
 * out which source savepoints to copy and which target savepoints retention should drop. It then
 * locks the source savepoints and copies them one at a time, in the order
 * collectAffectedSavepoints sorts them, through a plugin job request built in preparePluginCall.
 * After the loop it removes the queued target savepoints. State kept in fields across calls to run
 * (runCount, the add and remove lists, the running fullBackup flag and the transit encryption
 * info) lets a retry resume with only the savepoints not yet handled. Federated repositories add
 * member selection, transporter-load and space bookkeeping around each savepoint, and subclasses
 * hook in through doBeforeCreateSavepoint, doBeforeCallPlugin, doAfterCopySavepoints and
 * getAndResetTargetBo.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.job.run.action.jobObject.listener.NasJobPluginEventListener;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobVolatileObjectListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr006;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError362;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.dataCopy.BackupCopySelectAndLockTransporterService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorServiceException;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a new instance, so the per-call fields declared below
 * belong to that one instance and are not shared with other lookups of this bean.
 */
@Component(BackupCopyDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BackupCopyDataCopy extends AbstractDataCopy {
    /**
     * Bean name registered by the Component annotation above, so this prototype can be looked up
     * by name.
     */
    public static final String BEAN_NAME = "BackupCopyDataCopy";

    @Autowired
    protected SavepointService savepointService;
    @Autowired
    protected BackupService backupService;
    @Autowired
    protected TapeBackupService tapeBackupService;
    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private TimeCounterService timeCounterService;
    @Autowired
    private FileIndexingService fileIndexingService;
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;
    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;
    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;
    @Autowired
    private BackupCopySelectAndLockTransporterService backupCopySelectAndLockTransporterService;
    @Autowired
    private JobRunAllocateBandwidthService jobRunAllocateBandwidthService;
    @Autowired
    private TransporterService transporterService;
    /**
     * The qualifier picks the SettingsService bean by name; here it is read only for the
     * repository minimum free space value when a federated member selection fails for lack of
     * space.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Counts calls to run and is incremented in run's finally block, even after a failure. While
     * it is 0, run computes the savepoint lists and the full-backup choice. preparePluginCall
     * sends no custom state when it is 0 and there is also no target object, unless the job is a
     * tape-to-repository recovery.
     */
    protected int runCount = 0;
    /**
     * Source savepoints still to copy, set on the first call by collectAffectedSavepoints. The
     * copy loop removes each entry once it is copied, skipped or found deleted, so a later call
     * resumes with only the remaining ones.
     */
    protected List<Savepoint> savepointsToAdd;
    /**
     * Savepoints whose copy ended OK or SKIPPED, accumulated over every call of this instance.
     */
    protected List<Savepoint> addedSavepoints = new ArrayList<>();
    /**
     * Target savepoints that retention should drop, set on the first call.
     * filterSavepointsToRemoveAfterCopy and removeSavepoints shrink it in place, so a later
     * removal only retries the entries that are left.
     */
    protected List<Savepoint> savepointsToRemove;
    /**
     * Whether the next savepoint is copied as a full backup. It is set on the first call and can
     * be raised per savepoint by the source type, by encryption or by a change of federated
     * member. It is reset to false after each successful copy, so the savepoints that follow go
     * incremental.
     */
    protected boolean fullBackup;
    /**
     * Encryption info used when the source savepoint is not encrypted but the job asks for
     * encryption. buildTransitBackupEncryptionInfo builds it, it is reused for later savepoints
     * and calls, and a cross-tape copy requires it to be set already.
     */
    protected BackupEncryptionInfo transitBackupEncryptionInfo;
    /**
     * Disk count sent to the plugin when no load entry exists for the source transporter; see
     * getDisksToProcess.
     */
    private static final int DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING = 1;

    /**
     * Copies the remaining savepoints of one job object and returns succeeded, stopped, failed, or
     * the first non-OK hook response. A lock failure returns a retryable failure from
     * handleFailedLocking. Any other Throwable is logged and returned as a failure that cannot be
     * retried.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {

            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            // Throws for any job type other than BACKUP_COPY and for a TAPE target storage type; a
            // subclass can override assertSupportedJob to accept other cases.
            assertSupportedJob(job);
            final SourceObject jobObject = jobObjectRunContext.getSourceObject();
            // Source backup object resolved from its vid. It owns the source savepoints locked
            // below and is named in the lock-failure alarm.
            BackupObject sourceBo = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
            ProgressListener progressListener = jobObjectRunListener.getProgressListener();

            final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

            // Backup mode chosen by an earlier action and stored in the object context. It
            // supplies the full/incremental decision and the full backup mode, such as ACTIVE or
            // SYNTHETIC.
            final SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);

            boolean isCopyOneLatestOnly = jobRunContext.isCopyOneLatestOnly();
            boolean hasMaxSavepointCount = hasMaxSavepointCount(jobRunContext);
            // Depends on schedule retention, custom retention, copy-latest-only and the max count.
            // It can be null for a schedule-retention job run with a custom retention setting, and
            // then isExactly below is false.
            final JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, jobRunContext.hasCustomRetentionSetting(), isCopyOneLatestOnly, hasMaxSavepointCount);
            JobConstants.FULL_BACKUP_MODE fullBackupMode = backupModeResponse.getFullBackupMode();
            // True only when the target storage is a repository whose data storage type is
            // INCREMENTAL_WITH_FULL_BACKUPS; for such targets the full and incremental types of
            // the copied savepoints matter.
            boolean isIncrementalWithFullBackups = isTargetIncrementalWithFullBackup(InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid()));
            // When true, an incremental copy of a source savepoint of type FULL is switched to
            // full in the loop below, so the target keeps the source's full points. It requires an
            // incremental-with-full target, EXACT retention, and source and target repositories of
            // the same data storage type.
            final boolean shouldUseSourceSavepointType = shouldUseSourceSavepointType(isIncrementalWithFullBackups, getSourceStorage(jobObjectRunContext), getTargetStorage(jobObjectRunContext), savepointRetentionMode);
            final boolean isExactly = isExactly(savepointRetentionMode);
            // Only the first call computes the lists and the full flag; later calls keep what
            // earlier calls left in the fields.
            if (runCount == 0) {
                Pair<List<Savepoint>, List<Savepoint>> affectedSavepoints;
                // The collection runs inside gr.readAndReturn, like the other inventory reads in
                // this class; the generic result of the closure is cast back to the Pair of add
                // and remove lists.
                affectedSavepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) collectAffectedSavepoints(jobObject, isIncrementalWithFullBackups, backupModeResponse.isFullBackup(), jobObjectRunContext, request);
                    }
                });
                savepointsToAdd = affectedSavepoints.getOne();
                savepointsToRemove = affectedSavepoints.getTwo();

                // True when the first savepoint to copy is older than the first target savepoint
                // not queued for removal, or when the target keeps none. It is one of the two
                // conditions below that can force a full copy.
                final boolean willCopyOldestSavepoint = willCopyOldestSavepointToTargetBo(savepointsToAdd, savepointsToRemove, jobObject);
                final boolean isFull = backupModeResponse.isFullBackup();
                // For tape-related jobs, a full mode, copying the oldest savepoint or copying only
                // the latest all force a full copy, and copy-latest-only also forces the ACTIVE
                // full mode.
                if (job.isTapeBackupRelated()) {
                    fullBackup = isFull || willCopyOldestSavepoint || isCopyOneLatestOnly;
                    fullBackupMode = isCopyOneLatestOnly ? JobConstants.FULL_BACKUP_MODE.ACTIVE : fullBackupMode;
                    // A recovery of tape backups to a repository clears the parent context's
                    // next-savepoint flag before the first copy; each successful copy sets the run
                    // context's flag back to true.
                    if (job.isRecoveryTapeBackupToRepository()) {
                        request.getParentContext().setNextSavepoint(false);
                    }
                } else {
                    // For other jobs, the oldest-savepoint and copy-latest-only reasons force a
                    // full copy only on incremental-with-full targets. For example, a target of
                    // another data storage type with willCopyOldestSavepoint true stays
                    // incremental unless the selected mode is already full.
                    fullBackup = isFull || (isIncrementalWithFullBackups && (willCopyOldestSavepoint || isCopyOneLatestOnly));
                }
                // Logs the two reasons that can force a full copy when the selected backup mode
                // was not full.
                if (!isFull && (willCopyOldestSavepoint || isCopyOneLatestOnly)) {
                    alerter.l7info(Options.prefixedBy(job), "services.jobrunner.jo.action.backup.force.full", String.valueOf(willCopyOldestSavepoint), String.valueOf(isCopyOneLatestOnly));
                }
            }

            // With EXACT retention the queued target removals run before copying as well as after
            // it. removeSavepoints skips all removal while the system time counter reports a time
            // change.
            if (isExactly) {
                removeSavepoints(request);
            }

            // Worked example: with 4 savepoints at standard precision each gets a span of 25 out
            // of 100. With 3 savepoints integer division gives 33 each, so the last span ends at
            // 99. An empty list gives 0 and avoids a division by zero.
            int spProgressSpan;
            {
                // progress range per savepoint: total range (100, or 10000 with high precision) split over the savepoints
                spProgressSpan = savepointsToAdd.isEmpty() ? 0 : (progressListener.isHighPrecision() ? 10000 : 100) / savepointsToAdd.size();
            }
            // Also advanced for savepoints found deleted on reattach, so it counts every entry
            // handled and indexes the progress span.
            int count = 0; //copied count
            int initialCount = savepointsToAdd.size();
            // Counts only savepoints that still existed and were passed to createSavepoint; if it
            // stays zero, the data copy step is reported as skipped.
            int actualSavepointCopiedCount = 0;

            // Aggregates progress over initialCount child tasks; each savepoint later gets its own
            // span-limited progress listener set on it.
            AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(alerter, jobObjectRunListener, initialCount);

            boolean isBackupCopyFromOrToFederatedRepository = jobObjectRunContext.isBackupCopyFromOrToFederatedRepository();
            // Tells getFederatedBackupCopyState that the first savepoint of this call is being
            // handled, so a member chosen on an earlier call can be kept; it is cleared after the
            // first savepoint.
            boolean federatedFirstDetectMemberRun = true;
            // Accumulates every lock taken during this call, including target savepoint locks
            // added inside the loop, so that the finally block releases all of them.
            LockContainer finalLocks = null;
            // Becomes true once any savepoint in this call is encrypted while the job has
            // encryption switched off; it then triggers one notification after the loop.
            boolean isContainedEncryption = false;

            try {
                // Every source savepoint is locked before any copy starts. assertLocked throws
                // LockServiceException on a failed lock, which leads to handleFailedLocking. The
                // locks merged before the throw are still released in finally.
                for (Savepoint savepoint : savepointsToAdd) {
                    LockContainer lockContainer = lockSavepointForProcessing(job, sourceBo, savepoint);
                    finalLocks = LockContainer.mergeSuccessfulLocks(finalLocks, lockContainer);
                    LockUtils.assertLocked(lockContainer);
                }
                
                for (Iterator<Savepoint> iterator = savepointsToAdd.iterator(); iterator.hasNext();) {
                    // Stop is checked before each savepoint. Returning here still runs both
                    // finally blocks, so the locks are released and runCount is incremented.
                    if (isStopped()) {
                        return RunJobObjectActionResponse.stopped();
                    }
                    // For repository-to-repository copies, target savepoints are locked once at
                    // least one entry has been handled in this call. With count 0,
                    // lockTargetSavepoints returns null.
                    if (job.isBackupCopyRepositoryToRepository()) {
                        // lock target savepoints
                        List<LockContainer> locks = lockTargetSavepoints(job, jobObject, count);
                        if (locks != null) {
                            // Only the successful locks of the returned containers are merged;
                            // they are released with the rest in finally.
                            LockContainer targetSpLocks = LockContainer.mergeSuccessfulLocks(locks.toArray(new LockContainer[0]));
                            finalLocks = LockContainer.mergeSuccessfulLocks(finalLocks, targetSpLocks);
                        }
                    }

                    Savepoint savepoint = iterator.next();
                    FederatedBackupCopyState backupCopyState = null;
                    // For a federated source or target, the member and transporter decisions for
                    // this savepoint are refreshed before any copy work starts.
                    if (isBackupCopyFromOrToFederatedRepository) {
                        backupCopyState = getFederatedBackupCopyState(jobObjectRunContext, jobObject, savepoint, fullBackup,
                                federatedFirstDetectMemberRun);
                        federatedFirstDetectMemberRun = false;
                    }

                    String prevSpUuid = null;
                    // For a TAPE target the hook first selects and locks what the copy needs, and
                    // a non-OK result ends the call with that response.
                    if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
                        final RunJobObjectActionResponse selectAndLockCartridgeResponse = doBeforeCreateSavepoint(request, savepoint);
                        if (!selectAndLockCartridgeResponse.isOk()) {
                            return selectAndLockCartridgeResponse;
                        }
                        // Copied to an effectively final local because the anonymous closure below
                        // cannot capture savepoint, which the loop reassigns further down.
                        final Savepoint currentSavepoint = savepoint;
                        prevSpUuid = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                SourceObject localTargetJo = gr.reattach(jobObject);
                                if (localTargetJo.getTargetVid() != null) {
                                    BackupObject targetBo = InventoryUtils.getExisting(gr, localTargetJo.getTargetVid());
                                    Savepoint lastSavepoint = targetBo.getLastSavepoint();
                                    // The target's last savepoint becomes the previous reference
                                    // only when the target has a complete savepoint, the last
                                    // savepoint exists, and the savepoint being copied is newer.
                                    // Otherwise the copy is sent with no previous savepoint.
                                    if (tapeBackupService.hasCompleteSavepoint(targetBo) && lastSavepoint != null && currentSavepoint.getCreated().isAfter(lastSavepoint.getCreated())) {
                                        return (T) targetBo.getLastSavepointUuid();
                                    }
                                }
                                return null;
                            }
                        });
                    } else {
                        // target is not a tape: the previous savepoint is the latest target savepoint created before this one
                        Savepoint previousSavepoint = getPreviousSavepoint(savepoint, jobObject);
                        if (previousSavepoint != null) {
                            prevSpUuid = previousSavepoint.getUuid();
                        }
                    }

                    String internalSpIdentifier = null;
                    // A recovery from tape passes the savepoint's internal identifier to the
                    // plugin and runs the same before-create hook, which can end the call.
                    if (job.isRecoveryTapeBackup()) {
                        internalSpIdentifier = savepoint.getInternalSavepointIdentifier();
                        final RunJobObjectActionResponse checkResponse = doBeforeCreateSavepoint(request, savepoint);
                        if (!checkResponse.isOk()) {
                            return checkResponse;
                        }
                    }

                    //**** CREATE SP START ********************************************************************************
                    String uuid = savepoint.getUuid();
                    // Reattaching gives null when the savepoint was deleted after the lists were
                    // built. Such an entry is dropped from the list, counted as handled and closes
                    // its child task without any copy.
                    savepoint = gr.reattach(savepoint);
                    if (savepoint == null) {
                        alerter.l7info("services.jobrunner.jo.action.backup.sp.removed", uuid);
                        iterator.remove();
                        ++count;
                        aggregatedJobObjectRunListener.finishChildTask();
                    } else {
                        ++actualSavepointCopiedCount;
                        // Logs the position as count + 1 of initialCount; for example, the third
                        // of 5 savepoints logs 3 of 5.
                        alerter.l7info(Options.prefixedBy(savepoint), "services.jobrunner.jo.action.backup.next.sp", count + 1, initialCount);
                        // Span for this savepoint: with a span of 25 and count 2, the child
                        // listener covers 50 to 75.
                        int progress = count * spProgressSpan;
                        ProgressListener spProgressListener = progressListener.withSpan(progress, (count + 1) * spProgressSpan);
                        aggregatedJobObjectRunListener.setProgressListener(spProgressListener);

                        // Only raises fullBackup: an incremental copy becomes full when the source
                        // savepoint is FULL, while a full copy is not lowered here.
                        if (shouldUseSourceSavepointType && !fullBackup) {
                            fullBackup = Savepoint.TYPE.FULL.equals(savepoint.getType());
                        }

                        boolean isUseEncryption = isEncryptedBackupCopyJob(job.getJobOptions(), savepoint);
                        // The encryption rule applies only to an incremental copy or a synthetic
                        // full; an active full copy is left as it is.
                        if (isUseEncryption && (!fullBackup || fullBackupMode == JobConstants.FULL_BACKUP_MODE.SYNTHETIC)) {
                            BackupObjectStorage sourceStorage = getSourceStorage(jobObjectRunContext);
                            boolean isSourceRepositoryIncrementalWithFullBackup = sourceStorage instanceof BackupRepository && ((BackupRepository) sourceStorage).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
                            if (isSourceRepositoryIncrementalWithFullBackup && Savepoint.TYPE.FULL.equals(savepoint.getType())) {
                                // Use full backup for copy when encryption is enables and the source type is a full backup
                                fullBackup = true;
                            }
                        }

                        // Set once and then kept for the rest of the call: true when a savepoint's
                        // own encryption, not the job option, made this copy encrypted.
                        if (!isContainedEncryption) {
                            isContainedEncryption = isUseEncryption && !job.getJobOptions().isUseBackupEncryption();
                        }
                        
                        if (isBackupCopyFromOrToFederatedRepository) {
                            // A federated copy first reserves transporter load, bandwidth and
                            // target space. A response that is neither OK nor SKIPPED ends the
                            // call with that response.
                            final RunJobObjectActionResponse beforeCreateResponse = doBeforeCreateSavepointForFederatedRepository(request, savepoint);
                            if (!beforeCreateResponse.isOkOrSkipped()) {
                                return beforeCreateResponse;
                            }

                            // A change of target member forces an active full copy and drops the
                            // previous savepoint reference for this savepoint.
                            if (backupCopyState.isChangeTargetMember()) {
                                fullBackup = true;
                                fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;
                                prevSpUuid = null;
                            }
                        }

                        // The full/incremental choice is stored on the execution step before the
                        // copy, and the context gets the returned step so later readers see the
                        // updated instance.
                        JobExecutionStep jes = jobExecutionStepService.updateLastRunBackupType(jobObjectRunContext.getJobExecutionStep(), fullBackup);
                        jobObjectRunContext.setJobExecutionStep(jes);
                        // crossTapes is passed as false from this loop.
                        RunJobObjectActionResponse response = createSavepoint(savepoint, jobObjectRunContext, aggregatedJobObjectRunListener, fullBackup, fullBackupMode, request, prevSpUuid, internalSpIdentifier, false, isIncrementalWithFullBackups);

                        // Releases the federated space reservation after every copy attempt,
                        // whatever its result.
                        if (isBackupCopyFromOrToFederatedRepository) {
                            doAfterCreateSavepointForFederatedRepository(request);
                        }

                        switch (response.getResult()) {
                            // OK and SKIPPED both count as done. The next savepoint is copied
                            // incrementally, the run context is told that a next savepoint
                            // follows, and the entry leaves the add list so that a retry does not
                            // copy it again.
                            case SKIPPED:
                            case OK:
                                fullBackup = false;
                                jobRunContext.setNextSavepoint(true);
                                addedSavepoints.add(savepoint);
                                iterator.remove();
                                // A failure while registering the target object on the plugin job
                                // is logged only; it does not fail a savepoint that was already
                                // copied.
                                try {
                                    closeLastPluginCall(jobObject);
                                } catch (Throwable t) {
                                    alerter.error(t);
                                }

                                ++count;
                                // Progress after n savepoints is n times the span; with a span of
                                // 25, the second finished savepoint reports 50.
                                progress = count * spProgressSpan;
                                jobObjectRunListener.reportProgress(progress);

                                // Clones file-indexing data from the source savepoint to its copy
                                // on the target. Its errors are logged and alarmed inside and
                                // never fail the copy.
                                processCopyFileIndexingData(job, jobObject, savepoint);

                                alerter.l7info("services.jobrunner.jo.action.backup.done.sp", savepoint.getUuid(), progress / 100f);
                                break;
                            // FAILED or STOPPED ends the whole call with the plugin's response;
                            // the savepoints not yet handled stay in the list for a later call.
                            case FAILED:
                            case STOPPED:
                                aggregatedJobObjectRunListener.finishDataCopy();
                                // response has already been created, just need to return it
                                return response;
                            default:
                                // Any other result is thrown, and the outer catch turns it into a
                                // failure that cannot be retried.
                                throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                        }
                    }
                }

                // One notification per call, sent after all savepoints when a savepoint's own
                // encryption was carried into a job without encryption. It names the type chosen
                // by the backup mode, full or incremental.
                if (isContainedEncryption) {
                    notification(new EventBecr006(job, jobObject,
                            eventRenderingService.describe(activity, job.getHvType(), jobObject.getSourceVid()),
                            backupModeResponse.isFullBackup() ? Lang.get("common.backup.type.full") : Lang.get("common.backup.type.incremental")
                    ));
                }
            } catch (LockServiceException le) {
                // Lock failures anywhere in this try, including the target savepoint locks, become
                // a retryable failure with an alarm; sourceBo is passed both as the source item
                // and as the lock item.
                return handleFailedLocking(finalLocks, job, sourceBo, sourceBo);
            } finally {
                // Releases every lock merged into finalLocks, whether the copy succeeded, failed,
                // stopped or threw.
                unLockResources(finalLocks);
            }

            if (actualSavepointCopiedCount == 0) {
                // no savepoint was actually copied, so the data copy step is reported as skipped
                aggregatedJobObjectRunListener.skipStepDataCopy();
            } else {
                aggregatedJobObjectRunListener.finishDataCopy();
            }

            // Runs the queued target removals after the copy loop. For non-EXACT retention this is
            // the only removal; for EXACT it retries whatever the earlier removal left.
            doAfterCopySavepoints(request);
            // Reported only on success, including when nothing was copied.
            request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any other Throwable, including a JobRunnerException from createSavepoint, ends the
            // call as a failure that must not be retried.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            // Incremented on every exit path, so a second call never recomputes the lists.
            ++runCount;
        }
    }

    protected Pair<Boolean, JobConstants.FULL_BACKUP_MODE> getFullBackupModeForEncryptionBackupCopy(final boolean currentFullBackup, final JobConstants.FULL_BACKUP_MODE currentFullBackupMode, JobObjectRunContext jobObjectRunContext, Savepoint savepoint) throws Throwable {
        boolean updatedFullBackup = currentFullBackup;
        JobConstants.FULL_BACKUP_MODE updatedFullBackupMode = currentFullBackupMode;

        if (!currentFullBackup || currentFullBackupMode == JobConstants.FULL_BACKUP_MODE.SYNTHETIC) {
            BackupObjectStorage sourceStorage = getSourceStorage(jobObjectRunContext);
            boolean isSourceRepositoryIncrementalWithFullBackup = sourceStorage instanceof BackupRepository && ((BackupRepository) sourceStorage).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
            if (isSourceRepositoryIncrementalWithFullBackup) {
                // Use full backup for copy when encryption is enables and the source type is a full backup
                updatedFullBackup = Savepoint.TYPE.FULL.equals(savepoint.getType());
            } else {
                boolean isSourceSaasRepository = sourceStorage instanceof BackupRepository && ((BackupRepository) sourceStorage).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY;
                if (isSourceSaasRepository && currentFullBackup) {
                    // a full copy from a SaaS repository is done as an active full
                    updatedFullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;
                }
            }
        }

        return new ImmutablePair<>(updatedFullBackup, updatedFullBackupMode);
    }

    /**
     * True when the savepoint's stored encryption info says it is encrypted, otherwise when the
     * job option asks for encryption. A SavepointServiceException while reading the info gives
     * false, even if the job asks for encryption.
     */
    private boolean isEncryptedBackupCopyJob(JobOptions jobOptions, Savepoint savepoint) {
        try {
            BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobOptions.getEncryptionPasswordId());
            if (backupEncryptionInfo.isUseBackupEncryption()) {
                return true;
            } else {
                return jobOptions.isUseBackupEncryption();
            }
        } catch (SavepointServiceException ignore) {
            // encryption info unavailable: treated as not encrypted
        }
        return false;
    }

    /**
     * Decides, while the add list is built, whether a new savepoint keeps its source type instead
     * of being retyped full or incremental. It keeps it only for an encrypted copy of a FULL
     * savepoint whose source repository is incremental-with-full, under the same
     * incremental-or-synthetic condition that run checks.
     */
    private boolean shouldKeepEncryptedSavepointType(BackupObject sourceItem, Job job, Savepoint savepoint, JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        boolean isUseEncryption = isEncryptedBackupCopyJob(job.getJobOptions(), savepoint);

        if (isUseEncryption && (!fullBackup || fullBackupMode == JobConstants.FULL_BACKUP_MODE.SYNTHETIC)) {
            // Use full backup for copy when encryption is enables and the source type is a full backup
            BackupRepository backupRepository = sourceItem.getRepository();
            return backupRepository != null && backupRepository.isIncrementalWithFullBackup() && Savepoint.TYPE.FULL.equals(savepoint.getType());
        }

        return false;
    }

    /**
     * Looks up the target savepoint by the source savepoint's uuid and asks the indexing service
     * to clone the source index into it. Nothing happens when the target has no such savepoint or
     * either side has no repository. An error is logged and raises an EventErrorFileIndexing1
     * alarm for the source VM; an error while raising that alarm is only logged.
     */
    private void processCopyFileIndexingData(Job targetJob, SourceObject jobObject, Savepoint sourceSavepoint) {
        try {
            SourceObject localSourceObject = gr.reattach(jobObject);
            Savepoint targetSavepoint = savepointService.getSavepoint(localSourceObject.getTargetVid(), sourceSavepoint.getUuid());
            if (targetSavepoint != null) {

                CloneIndexRequest request = createCloneFileIndexingDataRequest(targetJob, sourceSavepoint, targetSavepoint, jobObject);
                if (request != null) {
                    fileIndexingService.cloneIndex(request);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);

            try {
                VirtualMachine sourceVm = rtsItemRecoveryService.detectSourceVm(sourceSavepoint.getId());
                String sourceVid = InventoryTypeService.toVid(sourceVm);
                JobTypeDescriptor descriptor = eventRenderingService.describe(activity, targetJob.getHvType(), sourceVid);
                alarm(new EventErrorFileIndexing1(targetJob, sourceVm, descriptor, Utils.getDescription(t)));
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Returns null when the source or target backup object has no repository. Both repository
     * uuids must then be non-null, otherwise a JobRunnerException is thrown, which the caller
     * catches.
     */
    private CloneIndexRequest createCloneFileIndexingDataRequest(Job targetJob, Savepoint sourceSavepoint, Savepoint targetSavepoint, SourceObject jobObject) throws JobRunnerException {
        BackupObject sourceBackupObject = gr.get(BackupObject.class, sourceSavepoint.getBackupObjectSavepointId());
        BackupRepository sourceBackupRepository = gr.reattach(sourceBackupObject.getRepository());
        if (sourceBackupRepository == null) {
            return null;
        }
        String sourceBackupRepositoryUuid = getTargetBackupRepositoryUuid(sourceBackupRepository, sourceSavepoint);

        BackupObject targetBackupObject = gr.get(BackupObject.class, targetSavepoint.getBackupObjectSavepointId());
        BackupRepository targetBackupRepository = gr.reattach(targetBackupObject.getRepository());
        if (targetBackupRepository == null) {
            return null;
        }
        String targetBackupRepositoryUuid = getTargetBackupRepositoryUuid(targetBackupRepository, targetSavepoint);

        if (sourceBackupRepositoryUuid == null || targetBackupRepositoryUuid == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.storage.uuid.null", sourceBackupRepositoryUuid, targetBackupRepositoryUuid));
        }

        return new CloneIndexRequest().setTargetJobId(targetJob.getId()).setTargetJobName(targetJob.getName())
                .setVmName(jobObject.getName())
                .setTargetSavepointCreated(targetSavepoint.getCreated()).setTargetSavepointId(targetSavepoint.getId())
                .setSourceSavepointId(sourceSavepoint.getId()).setSourceBackupObjectUuid(sourceBackupObject.getUuid())
                .setSourceBackupRepositoryUuid(sourceBackupRepositoryUuid).setTargetBackupObjectUuid(targetBackupObject.getUuid())
                .setTargetBackupRepositoryUuid(targetBackupRepositoryUuid);
    }

    /**
     * For a federated repository returns the uuid of the member the savepoint actually lives in,
     * found by its actual repository id; otherwise returns the repository's own uuid. It is
     * applied to both the source and the target repositories.
     */
    private String getTargetBackupRepositoryUuid(BackupRepository backupRepository, Savepoint savepoint) {
        if (backupRepository.isFederatedRepository()) {
            BackupRepository repositoryMember = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
            return repositoryMember.getUuid();
        } else {
            return backupRepository.getUuid();
        }
    }

    private String getTapeDeviceUuid(long savepointId) throws TapeServiceException {
        TapeDevice tapeDevice = gr.reattach(tapeService.getTapeDeviceBySavepointId(savepointId));
        return tapeDevice != null ? tapeDevice.getUuid() : null;
    }

    /**
     * Returns null when nothing has been handled yet in this call or the source object has no
     * target. Otherwise it locks each target savepoint not already holding a BACKUP_COPY_JOB_RUN
     * lock reason. This skip also covers savepoints that this loop locked on an earlier pass,
     * since lockSavepointForProcessing uses the same reason.
     */
    private List<LockContainer> lockTargetSavepoints(final Job job, SourceObject jobObject, int copiedCount) throws Exception {
        List<LockContainer> locks = null;
        // lock the target savepoints that are not yet locked for this backup copy run
        String targetVid = gr.reattach(jobObject).getTargetVid();
        if (copiedCount > 0 && targetVid != null) {
            BackupObject targetBo = InventoryUtils.get(gr, targetVid);
            // The savepoints are reattached inside a read call and collected into a list so that
            // they can be used after the call returns.
            final List<Savepoint> targetSpList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupObject bo = gr.reattach(targetBo);
                    return (T) bo.getSavepoints().stream()
                            .map(sp -> gr.reattach(sp))
                            .collect(Collectors.toList());
                }
            });
            locks = new ArrayList<>(targetSpList.size());
            for (Savepoint sp : targetSpList) {
                LockedStatus lockedStatus = lockService.getLockedStatus(sp);
                boolean spWasLockedByBackupCopy = lockedStatus != null && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
                if (!spWasLockedByBackupCopy) {
                    locks.add(lockSavepointForProcessing(job, targetBo, sp));
                }
            }
        }
        return locks;
    }

    /**
     * Updates the shared FederatedBackupCopyState in the context for this savepoint: it records
     * the source savepoint and whether the source transporter changes. For a federated target it
     * then picks a member repository, excluding members in the history. On failure it raises an
     * out-of-space or general alarm and throws. Every error is rethrown wrapped in
     * JobRunnerException.
     */
    private FederatedBackupCopyState getFederatedBackupCopyState(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject, Savepoint savepoint, boolean isFullBackup, boolean firstDetectMemberRun) throws JobRunnerException {
        try {
            Job job = jobObjectRunContext.getJob();
            sourceObject = gr.reattach(sourceObject);
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            BackupObject targetBackupObject = getTargetBackupObject(sourceObject);

            FederatedBackupCopyState backupCopyState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
            boolean isRetryToSelectNewMember = backupCopyState.isRetryToSelectOtherTargetRepository();
            // Must run before setSourceSavepoint on the next line, because it compares against the
            // previous source savepoint still stored in the state.
            boolean isChangeSourceTransporter = isChangeSourceTransporter(backupCopyState, savepoint);
            backupCopyState.setSourceSavepoint(savepoint).setChangeSourceTransporter(isChangeSourceTransporter).setFirstDetectMemberRun(firstDetectMemberRun);

            // skip if the target is not federated or a member was already selected on a previous run
            if (!backupCopyState.isTargetFederatedRepository()) {
                return backupCopyState;
            }
            // On the first savepoint of a call, a member chosen by an earlier call is kept unless
            // a retry asked for another member.
            if (backupCopyState.getTargetRepository() != null && !isRetryToSelectNewMember && firstDetectMemberRun) {
                return backupCopyState;
            }

            // Example: a history of members 3 and 7 with current member 7 becomes just 3, so
            // member 7 may be chosen again while member 3 stays excluded.
            if (backupCopyState.getTargetRepository() != null && !isRetryToSelectNewMember) {
                // not a retry: the current member may be selected again
                backupCopyState.getSelectedRepositoryIdHistory().remove(backupCopyState.getTargetRepository().getId());
            }

            BackupRepository targetFederatedBr = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
            // A new list, so the selector receives its own copy of the excluded member ids.
            List<Long> excludedRepositoryIds = new ArrayList<>(backupCopyState.getSelectedRepositoryIdHistory());

            SelectFederatedRepositoryResponse response = federatedRepositoryMemberSelectorService.selectTargetRepositoryMember(targetFederatedBr, savepoint, targetBackupObject, isFullBackup, excludedRepositoryIds);
            alerter.l7error(Options.prefixedBy(targetFederatedBr), "services.jobrunner.jo.action.repository.select.target.finish", response.toString());
            if (!response.isSuccess()) {
                // Out of space raises EventError27 with the configured minimum free bytes, any
                // other failure raises EventError362, and both then throw with the selector's
                // reason.
                if (response.isOutOfSpace()) {
                    Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
                    alarm(new EventError27(job, sourceItem, targetFederatedBr, minFreeSpaceByte, describe(job, InventoryTypeService.toVid(sourceItem))));
                } else {
                    alarm(new EventError362(job, sourceItem, targetFederatedBr, describe(job)));
                }
                throw new FederatedRepositoryMemberSelectorServiceException(Lang.get("services.jobrunner.jo.action.repository.select.target.failed",
                        targetFederatedBr.getName(), response.getReason()));
            }

            BackupRepository previousTargetRepository = backupCopyState.getTargetRepository();
            BackupRepository targetRepository = response.getBackupRepository();

            // The member changes when the chosen member differs from the one holding the target
            // object's last savepoint; with no target object there is no change.
            boolean changeTargetMember = targetBackupObject != null && !targetRepository.getId().equals(targetBackupObject.getLastSavepoint().getActualRepositoryId());
            // The new member counts as empty when none of the target object's savepoints live on
            // it; the target object's uuid is then recorded for that empty member.
            boolean newTargetMemberIsEmpty = changeTargetMember && targetBackupObject.getSavepoints().stream().noneMatch(sp -> sp.getActualRepositoryId().equals(targetRepository.getId()));
            // The target transporter counts as changed only when the member changes, a previous
            // member was known, and the two members use different transporter hosts.
            boolean isChangeTargetTransporter = changeTargetMember && previousTargetRepository != null && !targetRepository.getTransporterHost().getId().equals(previousTargetRepository.getTransporterHost().getId());

            // The chosen member is added to the history and the retry flag is cleared, so a later
            // retry excludes this member.
            backupCopyState
                    .setSpaceRequired(response.getSpaceRequired())
                    .setChangeTargetTransporter(isChangeTargetTransporter)
                    .setFederatedRepository(targetFederatedBr)
                    .setTargetRepository(targetRepository)
                    .setChangeTargetMember(changeTargetMember)
                    .setBackupObjectUuidForEmptyMember(targetBackupObject != null && newTargetMemberIsEmpty ? targetBackupObject.getUuid() : null)
                    .addSelectedRepositoryIdHistory(targetRepository.getId())
                    .setRetryToSelectOtherTargetRepository(false)
                    .setAvailableMemberRemain(response.getAvailableMemberRemain());
            alerter.l7info(Options.prefixedBy(targetFederatedBr), "services.jobrunner.jo.action.repository.select.target.success", backupCopyState.toString());
            return backupCopyState;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * For a federated source with a previously handled savepoint, returns true only when the two
     * savepoints live on different members whose transporter hosts differ; the same member or no
     * previous savepoint gives false.
     */
    private boolean isChangeSourceTransporter(FederatedBackupCopyState backupCopyState, Savepoint currentSavepoint) {
        if (backupCopyState.isSourceFederatedRepository() && backupCopyState.getSourceSavepoint() != null) {
            if (backupCopyState.getSourceSavepoint().getActualRepositoryId().equals(currentSavepoint.getActualRepositoryId())) {
                return false;
            } else {
                BackupRepository previousSourceBr = gr.get(BackupRepository.class, backupCopyState.getSourceSavepoint().getActualRepositoryId());
                BackupRepository currentSourceBr = gr.get(BackupRepository.class, currentSavepoint.getActualRepositoryId());
                return !previousSourceBr.getTransporterHost().getId().equals(currentSourceBr.getTransporterHost().getId());
            }
        }
        return false;
    }

    /**
     * Works out the source transporter (the member holding the savepoint for a federated source,
     * else the source object's repository) and the target transporter (the selected member, else
     * the target repository). It reserves load and bandwidth when needed. A null state returns
     * skipped, and errors are wrapped in JobRunnerException.
     */
    private RunJobObjectActionResponse doTransporterLoadForFederatedRepository(RunJobObjectActionRequest request, FederatedBackupCopyState backupCopyState, SourceObject sourceObject, Savepoint sourceSavepoint) throws JobRunnerException {
        try {
            if (backupCopyState == null) {
                return RunJobObjectActionResponse.skipped();
            }

            TransporterHost sourceTransporter;

            if (backupCopyState.isSourceFederatedRepository()) {
                sourceTransporter = gr.get(BackupRepository.class, sourceSavepoint.getActualRepositoryId()).getTransporterHost();
            } else {
                BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
                sourceTransporter = gr.reattach(sourceBo.getRepository()).getTransporterHost();
            }

            TransporterHost targetTransporter;

            if (backupCopyState.isTargetFederatedRepository()) {
                targetTransporter = backupCopyState.getTargetRepository().getTransporterHost();
            } else {
                BackupRepository targetBr = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                targetTransporter = targetBr.getTransporterHost();
            }

            // Load and bandwidth are reserved again on the first savepoint of a call or when the
            // source or target transporter changes between savepoints; otherwise the earlier
            // reservation stays in place.
            boolean mustDoTransporterLoad = backupCopyState.isFirstDetectMemberRun() || backupCopyState.isChangeSourceTransporter() || backupCopyState.isChangeTargetTransporter();
            if (mustDoTransporterLoad) {
                if (!backupCopyState.isFirstDetectMemberRun()) {
                    // release the previously allocated transporter load and bandwidth
                    cleanupTransporterLoadAndBandwidthThrowing(request, sourceObject);
                }

                RunJobObjectActionResponse response = doTransporterLoadAndBandwidthThrowing(request, sourceTransporter, targetTransporter);
                if (!response.isOk()) {
                    return response;
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * First selects and locks a transporter pair, then allocates bandwidth under a request uuid
     * built from the run and object contexts. A SKIPPED bandwidth result still counts as success;
     * any other non-OK response is returned as it is.
     */
    private  RunJobObjectActionResponse doTransporterLoadAndBandwidthThrowing(RunJobObjectActionRequest request, TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        RunJobObjectActionResponse response;
        response = backupCopySelectAndLockTransporterService.selectAndLockTransporter(request, sourceTransporter, targetTransporter);
        if (!response.isOk()) {
            return response;
        }

        // Cleanup derives the uuid the same way, so the release targets this same allocation.
        String requestUuid = JobRunAllocateBandwidthService.createRequestUuid(request.getContext().getParentContext(), request.getContext());
        response = jobRunAllocateBandwidthService.run(request, requestUuid);

        if (!response.isOkOrSkipped()) {
            return response;
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Releases the bandwidth for the uuid derived as in the allocation, then removes the
     * transporter load recorded for this source object's vid in ManageTransporterLoadState.
     */
    private void cleanupTransporterLoadAndBandwidthThrowing(RunJobObjectActionRequest request, SourceObject sourceObject) {
        String requestUuid = JobRunAllocateBandwidthService.createRequestUuid(request.getContext().getParentContext(), request.getContext());
        jobRunAllocateBandwidthService.runCleanupAfterMainRun(request, requestUuid);

        ManageTransporterLoadState transporterLoadState = request.getParentContext().getActionState(ManageTransporterLoadState.class);
        LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
        transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
    }

    /**
     * Returns null when the source object has no target yet. Otherwise it loads the target object
     * and calls gr.initialize on its savepoint collection inside the read call, because
     * getFederatedBackupCopyState reads those savepoints afterwards.
     */
    private BackupObject getTargetBackupObject(SourceObject sourceObject) throws Exception {
        if (sourceObject.getTargetVid() == null) {
            return null;
        }

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject backupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                gr.initialize(backupObject.getSavepoints());
                return (T) backupObject;
            }
        });
    }

    /**
     * Raises an EventError330 alarm naming the blocking activity and returns a retryable failure.
     * Its reason names the blocking lock owner, or uses the reason1 key when no owner is known.
     */
    private RunJobObjectActionResponse handleFailedLocking(LockContainer failedLocks, Job job, Identifiable sourceItem, Identifiable lockItem) {
        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();
        boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
        String key = hasNoBlockingOwner ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason2";
        alarm(new EventError330(job, sourceItem, lockItem, LockUtils.getShortBlockingActivity(failedLocks), describe(job, InventoryTypeService.toVid(sourceItem))));
        return RunJobObjectActionResponse.failed()
                .setCanRetry(true)
                .setReason(Lang.get(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()));
    }

    /**
     * An empty add list gives false. Otherwise the first savepoint to copy is compared with the
     * first target savepoint, in list order, whose creation time is not queued for removal, and
     * the result is true if the copy is older. No target object, or every target savepoint queued,
     * gives true. Example: copying T5 with target T3 (queued) and T6 compares with T6, giving
     * true.
     */
    private boolean willCopyOldestSavepointToTargetBo(final List<Savepoint> savepointsToAdd, final List<Savepoint> savepointsToRemove, final SourceObject jobObject) throws Exception {
        if (savepointsToAdd.isEmpty()) {
            return false;
        }

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Savepoint oldestSavepointToCopy = savepointsToAdd.get(0);
                BackupObject targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
                Set<DateTime> toRemoveTimestampSet = savepointsToRemove.stream().map(Savepoint::getCreated).collect(Collectors.toSet());
                List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.emptyList();
                for (Savepoint targetSavepoint : targetSavepoints) {
                    if (!toRemoveTimestampSet.contains(targetSavepoint.getCreated())) {
                        return (T) Boolean.valueOf(oldestSavepointToCopy.getCreated().isBefore(targetSavepoint.getCreated()));
                    }
                }
                return (T) Boolean.TRUE;
            }
        });
    }

    /**
     * Keeps the last target savepoint, in list order, created before the savepoint to copy; for
     * target times 1, 4, 9 and a copy at 6 it returns the one at 4. No target object, or no older
     * savepoint, gives null, and the copy then has no previous reference.
     */
    private Savepoint getPreviousSavepoint(final Savepoint savepointToAdd, final SourceObject jobObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                SourceObject localSourceObject = gr.reattach(jobObject);
                BackupObject targetItem = InventoryUtils.get(gr, localSourceObject.getTargetVid());
                List<Savepoint> targetSavepoints = targetItem != null ? targetItem.getSavepoints() : Collections.emptyList();
                Savepoint previousSavepoint = null;
                for (Savepoint targetSavepoint : targetSavepoints) {
                    if (targetSavepoint.getCreated().isBefore(savepointToAdd.getCreated())) {
                        previousSavepoint = targetSavepoint;
                    }
                }
                return (T) previousSavepoint;
            }
        });
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.BACKUP_COPY_DATA_COPY_WEIGHT;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // backup copy plugin job registers target backup object name and uuid
        // target object might not be set at the creation of JobRequest
        // so we will register it before lock release
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (bo != null) {
                    ((BackupCopyJobImpl) pluginJob).setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()));
                }

            }
        }
        // The target object info is placed on the plugin job before the parent class closes the
        // call.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Locks one savepoint of the given backup object for this job with reason BACKUP_COPY_JOB_RUN;
     * lockTargetSavepoints checks this same reason to avoid locking a savepoint twice.
     */
    protected LockContainer lockSavepointForProcessing(final Job job, BackupObject sourceBo, Savepoint savepoint) throws Exception {
        return backupService.lockSavepointForProcessing(savepoint, sourceBo, LockOwner.create(job), false, true, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
    }

    /**
     * Releases every lock in the container; run calls it from finally with all the locks merged
     * during the call.
     */
    protected void unLockResources(LockContainer lockContainer) {
        backupService.unlockBackupResources(lockContainer);
    }

    /**
     * Copies one savepoint. It gathers run data from the contexts, resolves the source and target
     * storage (federated members where they apply), the target info and the expiration date, and
     * builds the plugin request in a read call. It runs the data copy, runs it once more if
     * corruption handling reports a detection, and hands the result to doAfterJobResponse. Any
     * Throwable is wrapped in JobRunnerException.
     */
    protected RunJobObjectActionResponse createSavepoint(Savepoint savepoint,
                                                         final JobObjectRunContext jobObjectRunContext,
                                                         JobObjectRunListener jobObjectRunListener,
                                                         boolean fullBackup,
                                                         JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                         RunJobObjectActionRequest runJobObjectActionRequest,
                                                         final String prevSavepointUuid,
                                                         String internalSpIdentifier,
                                                         boolean crossTapes, boolean isIncrementalWithFullBackups) throws JobRunnerException {
        try {
            final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            //	todo: refactor this. Service should be called with correct SourceObject
            final SourceObject jobObject = getAndResetTargetBo(gr.reattach(jobObjectRunContext.getSourceObject()), crossTapes);

            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // Transporter load assigned by an earlier action. When it is absent an empty map is
            // passed, and getDisksToProcess then falls back to its default of 1.
            final AssignTransporterLoadResponse detectionResponse = jobObjectRunContext.getActionState(AssignTransporterLoadResponse.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The bandwidth state may be absent, and then no bandwidth limit is passed.
            final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            final Pair<BackupObjectStorage, BackupObjectStorage> storagePair = getSourceAndTargetStorage(jobObjectRunContext, savepoint);
            final BackupObjectStorage sourceStorage = storagePair.getOne();
            final BackupObjectStorage targetStorage = storagePair.getTwo();
            final GetTargetInfoResponse targetInfo = getTargetInfo(jobObjectRunContext, jobObject);

            Job job = gr.reattach(jobRunContext.getJob());
            List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(job);
            // The first schedule's timezone turns the job start into the copy date; get(0) throws
            // if the job has no schedule properties, which createSavepoint wraps as a
            // JobRunnerException.
            String resolveTimezone = jobSchedules.get(0).resolveTimezone();
            DateTime copyDate = DatetimeUtils.toTimezone(executionStartTime, resolveTimezone);

            // Computed before the read call: the savepoint's own date for exact runs and
            // tape-to-repository recovery, otherwise a date from custom or schedule retention, or
            // null.
            final DateTime expirationDate = getSavepointExpirationDateByJob(job, jobRunContext, savepoint);
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() { // NOSONAR
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject,
                            jobExecution,
                            executionStartTime,
                            savepoint.getUuid(),
                            detectionResponse != null ? detectionResponse.getAllocatedLoad() : new HashMap<Long, LoadDetailsHolder>(),
                            savepoint.getCreated(),
                            jobRunContext.getAccountInfo(),
                            jobObjectRunListener,
                            fullBackup,
                            fullBackupMode,
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                            sourceStorage,
                            targetStorage,
                            prevSavepointUuid,
                            internalSpIdentifier,
                            savepoint,
                            expirationDate,
                            targetInfo,
                            jobRunContext.isNextSavepoint(),
                            crossTapes);
                }
            });

            doBeforeCallPlugin(jobObjectRunContext);

            RunDataCopyRequest request = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService).setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(request);
            if (savepointCorruptionHandlingService.detectBackup(jobObject, runDataCopyResponse, activity)) {
                // corruption was detected and handled: run the copy once more
                runDataCopyResponse = runDataCopyCall(request);
            }

            // The copy date is the job start in the schedule's timezone, and the target storage
            // vid is passed for the target analysis.
            return doAfterJobResponse(jobObjectRunContext, runDataCopyResponse, savepoint, jobObjectRunListener, fullBackup, fullBackupMode, runJobObjectActionRequest, prevSavepointUuid, internalSpIdentifier, copyDate, isIncrementalWithFullBackups, InventoryTypeService.toVid(targetStorage));
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Removes the given target savepoints with the JOB_LEGACY_RETENTION action. No target object,
     * or nothing reported as removed, leaves the list unchanged. Savepoints reported as removed
     * are dropped by uuid from the savepointsToRemove field, so a later call retries only the
     * rest.
     */
    private void removeSavepoints(final SourceObject sourceObject, final List<Savepoint> savepointsToRemove) throws JobRunnerException {
        try {
            final SourceObject localSourceObject = gr.reattach(sourceObject);
            String targetBoVid = localSourceObject.getTargetVid();
            if (targetBoVid == null) {
                return;
            }

            BackupObject targetBo = InventoryUtils.getExisting(gr, targetBoVid);
            RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.JOB_LEGACY_RETENTION).setBo(targetBo).setSpList(savepointsToRemove);
            RemoveSavepointsResponse removeResponse = backupService.removeBackupObjectSavepoints(removeRequest);
            if (removeResponse == null || CollectionUtils.isNullOrEmpty(removeResponse.getRemovedUuids())) {
                return;
            }

            Collection<String> removedUuids = removeResponse.getRemovedUuids();
            this.savepointsToRemove.removeIf(sp -> removedUuids.contains(sp.getUuid()));
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Builds the BackupCopyJobImpl plugin request for one savepoint. It fills in the transporters
     * of both storages, plus their proxies when they are not proxies themselves, the disk count,
     * the encryption decision and info, the source VM metadata and edited source savepoint
     * metadata, the previous target savepoint and the backup mode flags. It then attaches the
     * progress, custom-state, event, volatile-object, stop and lock listeners. createSavepoint
     * calls it inside a read call.
     */
    protected ExecuteJobRequest preparePluginCall(final SourceObject sourceObject,
                                                  JobExecution jobExecution,
                                                  final DateTime startTime,
                                                  final String spUuid,
                                                  Map<Long, LoadDetailsHolder> allocatedLoad,
                                                  DateTime spCreated,
                                                  final BasicAccountInfo accountInfo, // NOSONAR
                                                  final JobObjectRunListener jobObjectRunListener,
                                                  final boolean fullBackup,
                                                  final JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                  @N final Long bandwidthLimit,
                                                  final BackupObjectStorage sourceStorage,
                                                  final BackupObjectStorage targetStorage,
                                                  final String prevSavepointUuid,
                                                  String internalSpIdentifier,
                                                  final Savepoint savepoint,
                                                  final DateTime expirationDate,
                                                  final GetTargetInfoResponse targetInfo,
                                                  final boolean nextSavepoint,
                                                  boolean crossTapes) throws Exception {

        final SourceObject localSourceObject = gr.reattach(sourceObject);
        final Job job = localSourceObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        BackupCopyJobImpl pluginJob = new BackupCopyJobImpl();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, localSourceObject.getSourceVid());
        BackupObject targetItem = gr.reattach(targetInfo.getTarget());

        final SourceObject localJobObject = gr.reattach(sourceObject);

        TransporterHost sourceTransporter = getTransporterHost(sourceStorage);
        TransporterHost targetTransporter = getTransporterHost(targetStorage);
        final TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        final TransporterHostInfo targetTransporterInfo = PluginDtoHelperService.toPluginType(gr, targetTransporter);

        // A proxy host is looked up from deployment info only when a transporter is not itself a
        // proxy; otherwise that proxy field stays null. The same rule applies to the target below.
        TransporterHostInfo sourceProxyHostInfo = null;
        if (!sourceTransporter.getIsProxyTransporter()) {
            TransporterHost sourceProxyTrans = sourceTransporter.getProxyTransporterFromDeploymentInfo(gr);
            sourceProxyHostInfo = PluginDtoHelperService.toPluginType(sourceProxyTrans);
        }

        TransporterHostInfo targetProxyHostInfo = null;
        if (!targetTransporter.getIsProxyTransporter()) {
            TransporterHost targetProxyTrans = targetTransporter.getProxyTransporterFromDeploymentInfo(gr);
            targetProxyHostInfo = PluginDtoHelperService.toPluginType(targetProxyTrans);
        }
        JobOptions jobOptions = job.getJobOptions();
        // The allocated load keyed by the source transporter id gives the disk count, or 1 when no
        // entry exists.
        int disksToProcess = getDisksToProcess(allocatedLoad, sourceTransporter.getId());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, jobOptions.getNetworkAccelerationMode());
        final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        CreateSavepointMetadataRequest sourceVmMetadataRequest = createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

        // The savepoint's own encryption info is sent when it says the savepoint is encrypted.
        // Otherwise the transit info is sent, which stays null until a copy in a job with
        // encryption builds it.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobOptions.getEncryptionPasswordId());
        // Must run before the metadata request and the plugin job read the encryption info,
        // because it sets the mode on backupEncryptionInfo or rebuilds
        // transitBackupEncryptionInfo.
        prepareBackupEncryptionInfoForPluginCall(job, backupEncryptionInfo, sourceItem, targetItem, sourceTransporter, targetTransporter, fullBackup, fullBackupMode, crossTapes);
        sourceVmMetadataRequest.setBackupEncryptionInfo(backupEncryptionInfo.isUseBackupEncryption() ? backupEncryptionInfo : transitBackupEncryptionInfo);
        JobSavepointMetadataListener jobMetadataListener = new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService, job.getHvType(), CommonConstants.JobType.getByValue(Job.TYPE.BACKUP_COPY.toString()));

        // A new random uuid is used for every plugin job, and the job start date sent to the
        // plugin is the source savepoint's creation time, not the run start.
        pluginJob.setUuid(UUID.randomUUID().toString())
                .setName(job.getName())
                .setJobStartDate(spCreated)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceProxyTransporter(sourceProxyHostInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetProxyTransporter(targetProxyHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceVmMetadata(createMetadata(sourceVmMetadataRequest))
                .setSourceBackupDataStorage(getPluginBackupDataStorage(sourceStorage))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(spUuid)
                .setSourceSavepointMetadata(editSourceMetadata(localJobObject, savepoint, job, startTime, expirationDate, job.isUseJobRetention(), sourceVmMetadataRequest.getBackupEncryptionInfo(), jobExecution.getSummary().getScheduleName()))
                .setTargetBackupDataStorage(getPluginBackupDataStorage(targetStorage))
                .setTargetBackupObject(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setPreviousTargetSavepointIdentifier(prevSavepointUuid)
                .setInternalSourceIdentifier(internalSpIdentifier)
                .setNextSavepoint(nextSavepoint)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFullBackup(fullBackup)
                .setFullBackupMode(fullBackupMode)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.valueOf(sourceItem.getSourceType().name()))
                .setBackupEncryptionInfo(backupEncryptionInfo.isUseBackupEncryption() ? backupEncryptionInfo : transitBackupEncryptionInfo)
                .setCustomTargetBackupUuid(targetInfo.getCustomTargetBackupUuid())
        ;

        //If it is the first run and there is no target backup object, we shouldn't provide custom-state
        if (runCount == 0 && targetItem == null && !job.isRecoveryTapeBackupToRepository()) {
            // Otherwise the target info's custom state is passed on: on any later call, when a
            // target object exists, or for a tape-to-repository recovery.
            pluginJob.setCustomState(null);
        } else {
            pluginJob.setCustomState(targetInfo.getCustomState());
        }

        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, localSourceObject, accountInfo);
        PluginEventListener jel = createPluginEventListener(localJobObject, jobExecution, accountInfo, job, sourceItem, sourceTransporter, targetTransporter, sourceStorage, targetStorage);
        JobVolatileObjectListener vol = new JobVolatileObjectListenerImpl(volatileObjectService, runAsService, accountInfo, job, activity);
        // The plugin's lock service locks for this job; the reason is BACKUP_COPY_JOB_RUN for
        // copies to tape and RECOVERY_BACKUPS_FROM_TAPE for tape-to-repository recovery.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                job.isBackupCopyToTape() ? LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN : job.isRecoveryTapeBackupToRepository() ? LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE, accountInfo);

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService)
                .setJobSavepointMetadataListener(jobMetadataListener);
    }

    /**
     * Decides the encryption for one copy. An encrypted source savepoint is marked as having an
     * encrypted source and gets a mode from the job option and its backup id; if it needs a
     * password, an EventBecr002 alarm is raised and the copy fails. An unencrypted savepoint in a
     * job with encryption uses the transit info, which must already exist for cross-tape copies.
     * When either case applies, the transporters are then validated.
     */
    protected void prepareBackupEncryptionInfoForPluginCall(Job job, BackupEncryptionInfo backupEncryptionInfo, BackupObject sourceItem, BackupObject targetItem,
                                                            TransporterHost sourceTransporter, TransporterHost targetTransporter, boolean fullBackup,
                                                            JobConstants.FULL_BACKUP_MODE fullBackupMode, boolean crossTape) throws Exception {
        JobOptions jobOptions = job.getJobOptions();

        boolean isUsedBackupEncryption = false;

        if (backupEncryptionInfo.isUseBackupEncryption()) {

            if (backupEncryptionInfo.isNeedPassword()) {
                alarm(new EventBecr002(job, sourceItem, describe(job, null)));
                throw new JobRunnerException("Feature does not support");
            }

            backupEncryptionInfo.setHasEncryptedSource(true);
            JobConstants.BACKUP_ENCRYPTION backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION;
            // Example: job option TARGET_ENCRYPTION with a backup id gives TARGET_RE_ENCRYPTION,
            // and without one TARGET_ENCRYPTION. SOURCE_ENCRYPTION with a backup id gives
            // SOURCE_RE_ENCRYPTION. Any other option keeps SOURCE_ENCRYPTION.
            if (JobOptions.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
                if (backupEncryptionInfo.getBackupId() != null) {
                    backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_RE_ENCRYPTION;
                }
            } else if (JobOptions.BACKUP_ENCRYPTION.TARGET_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
                if (backupEncryptionInfo.getBackupId() != null) {
                    backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.TARGET_RE_ENCRYPTION;
                } else {
                    backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.TARGET_ENCRYPTION;
                }
            }
            backupEncryptionInfo.setEncryptionMode(backupEncryptionMode);
            isUsedBackupEncryption = true;
        } else if (jobOptions.isUseBackupEncryption()) {
            // A cross-tape copy does not build new info; it reuses the transit info this instance
            // already holds and fails if that info is absent or not encrypted.
            if (crossTape) {
                if (transitBackupEncryptionInfo == null || !transitBackupEncryptionInfo.isUseBackupEncryption()) {
                    throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes.error"));
                }
                alerter.info(Options.prefixedBy(job), Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes"));
            } else {
                transitBackupEncryptionInfo = buildTransitBackupEncryptionInfo(jobOptions, targetItem, transitBackupEncryptionInfo, fullBackup, fullBackupMode);
            }

            isUsedBackupEncryption = true;
        }

        if (isUsedBackupEncryption) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
    }

    /**
     * Returns the transit encryption info for an unencrypted source in a job with encryption. An
     * active full, or any copy with no target object, creates new info from the job's password id.
     * A synthetic full or an incremental with a target keeps the existing info; if there is none,
     * it copies the info of the target's last full valid savepoint with its backup id cleared.
     * Errors are logged and rethrown, and the mode is then set from the job option.
     */
    protected BackupEncryptionInfo buildTransitBackupEncryptionInfo(JobOptions jobOptions, BackupObject targetItem, BackupEncryptionInfo transitBackupEncryptionInfo, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode) throws Exception {
        try {
            if (fullBackup) {
                if (JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(fullBackupMode)) {
                    transitBackupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                } else if (targetItem == null) {
                    transitBackupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                } else {
                    if (transitBackupEncryptionInfo == null) {
                        Savepoint latestFullSavepoint = savepointService.getLastFullValidSavepoint(targetItem.getSavepoints());
                        transitBackupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(latestFullSavepoint, null);
                        transitBackupEncryptionInfo.setBackupId(null);
                        transitBackupEncryptionInfo.setHasEncryptedSource(false);
                    }
                }
            } else {
                if (targetItem == null) {
                    transitBackupEncryptionInfo = savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
                }

                // If targetItem was null, info was just created above, so this lookup into the
                // target's savepoints runs only when a target exists or the creation returned
                // nothing.
                if (transitBackupEncryptionInfo == null) {
                    Savepoint latestFullSavepoint = savepointService.getLastFullValidSavepoint(targetItem.getSavepoints());
                    transitBackupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(latestFullSavepoint, null);
                    transitBackupEncryptionInfo.setBackupId(null);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            throw new Exception(t);
        }

        // Only the SOURCE_ENCRYPTION and TARGET_ENCRYPTION job options set the mode; any other
        // option leaves the mode the info already had.
        if (JobOptions.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
            transitBackupEncryptionInfo.setEncryptionMode(JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION);
        } else if (JobOptions.BACKUP_ENCRYPTION.TARGET_ENCRYPTION == jobOptions.getBackupEncryptionMode()) {
            transitBackupEncryptionInfo.setEncryptionMode(JobConstants.BACKUP_ENCRYPTION.TARGET_ENCRYPTION);
        }

        return transitBackupEncryptionInfo;
    }

    /**
     * Picks the plugin event listener by the source object's hypervisor type: NAS and OFFICE365
     * each have their own listener, and every other type uses the VMware listener. All of them
     * receive the vids of the source and target storage.
     */
    private PluginEventListener createPluginEventListener(SourceObject jobObject, JobExecution jobExecution, BasicAccountInfo accountInfo, Job job, BackupObject sourceItem, TransporterHost sourceTransporter, TransporterHost targetTransporter, BackupObjectStorage sourceStorage, BackupObjectStorage targetStorage) { // NOSONAR
        PluginEventListener jel;

        if (sourceItem.getHvType() == CommonConstants.HvType.NAS) {
            jel = new NasJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, InventoryTypeService.toVid(sourceStorage), InventoryTypeService.toVid(targetStorage));
        } else if (sourceItem.getHvType() == CommonConstants.HvType.OFFICE365) {
            jel = new Office365JobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(sourceStorage), InventoryTypeService.toVid(targetStorage));
        } else {
            jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, null, InventoryTypeService.toVid(sourceStorage), InventoryTypeService.toVid(targetStorage));
        }
        return jel;
    }

    /**
     * Asks the savepoint service to rewrite the source savepoint's metadata with this job's
     * identity, schedule name, copy time, expiration and encryption info, and returns the bytes
     * for the plugin. An expiration date means PROTECT_UNTIL. Without one, a repository-to-tape
     * copy with FOREVER retention gets KEEP_FOREVER, and a tape-to-repository recovery keeps a
     * KEEP_FOREVER policy. In all other cases no policy is set here.
     */
    private byte[] editSourceMetadata(SourceObject sourceObject, Savepoint savepoint, Job job, DateTime copyDate, DateTime expirationDate, Boolean useJobRetention, BackupEncryptionInfo backupEncryptionInfo, String jobScheduleName) {
        EditSavepointMetadataRequest request = new EditSavepointMetadataRequest(savepoint)
                .setSourceObject(sourceObject)
                .setJobUuid(job.getUuid())
                .setJobName(job.getName())
                .setJobScheduleName(jobScheduleName)
                .setCopied(copyDate)
                .setExpired(expirationDate)
                .setUseJobRetention(useJobRetention);
        if (backupEncryptionInfo != null) {
            request.setBackupEncryptionInfo(backupEncryptionInfo);
        }

        if (expirationDate != null) {
            request.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        } else {
            final JobOptions jobOptions = job.getJobOptions();
            if (job.isBackupCopyRepositoryToTape() && JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER.equals(jobOptions.getSavepointRetentionMode())) {
                request.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
            } else if (Savepoint.PROTECTED_POLICY.KEEP_FOREVER.equals(savepoint.getProtectedPolicy()) && job.isRecoveryTapeBackupToRepository()) {
                request.setProtectedPolicy(savepoint.getProtectedPolicy());
            }
        }
        return savepointService.editSavepointMetadata(request);
    }

    /**
     * Decides which source savepoints to copy and which target savepoints to drop. In exact or
     * expiration-date runs it copies the valid source savepoints missing on the target, and keeps
     * matching, last, dependant, immutable and unexpired target savepoints; the rest are removed.
     * In RULESET runs it merges target and new source savepoints as candidates for
     * determineSurvivors and copies the new survivors. Both lists are logged.
     */
    protected Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(final SourceObject jobObject, final boolean isIncrementalWithFullBackups, final boolean fullBackup, final JobObjectRunContext jobObjectRunContext, final RunJobObjectActionRequest request) throws Exception {
        final SourceObject localJobObject = gr.reattach(jobObject);
        final Job job = localJobObject.getJob();
        BackupObject sourceItem = getSourceBo(localJobObject);
        BackupObject targetItem = getTargetBo(localJobObject);
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        boolean hasCustomRetentionSetting = jobRunContext.hasCustomRetentionSetting();
        boolean hasMaxSavepointCount = hasMaxSavepointCount(jobRunContext);
        boolean isCopyOneLatestOnly = jobRunContext.isCopyOneLatestOnly();
        final JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = getSavepointRetentionMode(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavepointCount);
        boolean isRunJobWithMaintainExactMode = isRunJobWithMaintainExactMode(jobRunContext);
        boolean isJobRunCreateSavepointWithExpirationDate = isJobRunCreateSavepointWithExpirationDate(job, hasCustomRetentionSetting, isCopyOneLatestOnly, hasMaxSavepointCount);
        SelectBackupModeResponse backupModeResponse = jobObjectRunContext.getActionState(SelectBackupModeResponse.class);
        JobConstants.FULL_BACKUP_MODE fullBackupMode = backupModeResponse.getFullBackupMode();

        List<Savepoint> spToAdd = new ArrayList<>();
        List<Savepoint> spToRemove = new ArrayList<>();
        StringBuilder logBuilder = new StringBuilder();

        // The condition reduces to no schedule retention and no expiration-date run; then only the
        // retention mode is logged, otherwise the retention approach and the run option are.
        if (!job.getScheduleRetention() && (job.getScheduleRetention() || !isJobRunCreateSavepointWithExpirationDate)) {
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.rtn.mode", savepointRetentionMode));
        } else {
            String retentionApproachStr = job.getScheduleRetention() ? Lang.get("services.jobrunner.jo.action.backup.sp.schedule.retention.approach") : Lang.get("services.jobrunner.jo.action.backup.sp.legacy.retention.approach");
            String retentionType = jobRunContext.getCustomKeepSavepointType() != null ? RenderingUtils.renderKeepSavepointType(jobRunContext.getCustomKeepSavepointType()) : "";
            String jobRunOptionStr = isRunJobWithMaintainExactMode ? Lang.get("services.jobrunner.jo.action.backup.sp.rtn.run.maintain.exact") :
                    Lang.get("services.jobrunner.jo.action.backup.sp.rtn.run.custom.retention", jobRunContext.getCustomKeepSavepointCount(), retentionType);
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.rtn.info", retentionApproachStr, jobRunOptionStr));
        }

        // Only savepoints that the savepoint service reports as valid for backup copy are
        // candidates to copy.
        List<Savepoint> sourceSavepoints = savepointService.getValidSavepointsForBackupCopy(sourceItem);

        if (isRunJobWithMaintainExactMode || isJobRunCreateSavepointWithExpirationDate) {
            // exact or expiration-date based retention: copy the missing source savepoints
            // and keep the target savepoints that are still needed
            List<Savepoint> targetSpList = targetItem == null ? new ArrayList<>(5) : new ArrayList<>(targetItem.getSavepoints());
            // Target savepoints are keyed by creation time, and candidates holds those times
            // sorted; both are passed to keepSavepointChain.
            Map<DateTime, Savepoint> targetSpMap = new HashMap<>(targetSpList.size());
            for (Savepoint sp : targetSpList) {
                targetSpMap.put(sp.getCreated(), sp);
            }
            List<DateTime> candidates = new ArrayList<>(targetSpMap.keySet());
            Collections.sort(candidates);

            // Collects the creation times of target savepoints to keep; any target savepoint not
            // in it at the end goes to the remove list.
            Set<DateTime> survivedSet = new HashSet<>();
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info",
                    com.company.product.utils.CollectionUtils.toString(sourceItem.getSavepoints().stream().map(Savepoint::toString2).collect(Collectors.toList())),
                    com.company.product.utils.CollectionUtils.toString(targetSpMap.values().stream().map(Savepoint::toString2).collect(Collectors.toList()))
            ));
            Savepoint lastSourceSavepoint = sourceItem.getLastSavepoint();
            Savepoint lastTargetSavepoint = targetItem != null ? targetItem.getLastSavepoint() : null;

            for (Savepoint sp : sourceSavepoints) {
                long spTimestamp = sp.getCreated().getMillis();
                boolean exists = false;
                // A source savepoint exists on the target when a target savepoint has the same
                // creation millis. That match is kept, together with its whole chain on
                // incremental-with-full targets.
                for (Savepoint spTarget : targetSpList) {
                    if (spTarget.getCreated().getMillis() == spTimestamp) {
                        exists = true;
                        if (isIncrementalWithFullBackups) {
                            savepointService.keepSavepointChain(spTarget.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                        } else {
                            survivedSet.add(spTarget.getCreated());
                        }
                        break;
                    }
                }

                // Under schedule retention a missing savepoint is added only if
                // getDependSavepointChain returns it or its chain. An error there is logged and
                // that savepoint is skipped.
                if (job.getScheduleRetention()) {
                    DateTime lastTargetSp = lastTargetSavepoint != null ? lastTargetSavepoint.getCreated() : null;
                    // Example outside exact mode with the last target savepoint at T10: a source
                    // savepoint at T8 gives false and is not added, while T12 gives true. Exact
                    // mode, or no target savepoint, always gives true.
                    boolean isAfterLatestTargetSP = !isRunJobWithMaintainExactMode && lastTargetSp != null ? lastTargetSavepoint != null && sp.getCreated().isAfter(lastTargetSavepoint.getCreated()) : true;
                    if (!exists && !spToAdd.contains(sp) && isAfterLatestTargetSP) {
                        try {
                            List<Savepoint> savepointList = getDependSavepointChain(isRunJobWithMaintainExactMode, isIncrementalWithFullBackups,
                                    jobRunContext, sp, targetSpMap.keySet(), spToAdd, lastSourceSavepoint.getCreated(), lastTargetSp);
                            if (!savepointList.isEmpty()) {
                                spToAdd.addAll(savepointList);
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                } else {
                    // Without schedule retention every missing valid source savepoint is copied.
                    if (!exists) {
                        spToAdd.add(sp);
                    }
                }
            }

            if (targetItem != null) {

                // Outside exact mode the last target savepoint is kept when nothing to copy is
                // newer. For a target ending at T10, adds at T8 and T9 keep it, while an add at
                // T12 lets it be removed.
                if (shouldKeepLastSavepoint(spToAdd, lastTargetSavepoint) && !isRunJobWithMaintainExactMode) {
                    if (isIncrementalWithFullBackups) {
                        savepointService.keepSavepointChain(lastTargetSavepoint.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                    } else {
                        survivedSet.add(lastTargetSavepoint.getCreated());
                    }
                }
                // Target savepoints reported as dependants by the savepoint service are kept in
                // every case, with their chain on incremental-with-full targets.
                List<DateTime> dependantSavepoints = savepointService.getDependantSavepoints(targetItem);
                for (DateTime dependantSavepoint : dependantSavepoints) {
                    if (isIncrementalWithFullBackups) {
                        savepointService.keepSavepointChain(dependantSavepoint, targetSpMap, candidates, survivedSet, null, null);
                    } else {
                        survivedSet.add(dependantSavepoint);
                    }
                }

                BackupRepository br = targetItem.getRepository();
                boolean supportImmutableLock = br != null && br.isImmutableObjectLockSupported();
                // On repositories with immutable object lock, savepoints still immutable at the
                // repository's time are kept. The repository time is fetched once, when the first
                // savepoint with an immutable expiry is met.
                if (supportImmutableLock) {
                    DateTime repositoryTime = null;
                    for (Savepoint sp : targetSpList) {
                        if (sp.getImmutableExpired() == null) {
                            continue;
                        }

                        if (repositoryTime == null) {
                            repositoryTime = backupRepositoryService.getRepositoryTime(br);
                        }

                        if (savepointService.isImmutableSavepoint(sp, repositoryTime)) {
                            if (isIncrementalWithFullBackups) {
                                savepointService.keepSavepointChain(sp.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                            } else {
                                survivedSet.add(sp.getCreated());
                            }
                        }
                    }
                }
                if (isJobRunCreateSavepointWithExpirationDate && !isRunJobWithMaintainExactMode) {
                    // keep the target savepoints whose expiration date is after the job start
                    for (Savepoint sp : targetSpList) {
                        if (sp.getExpirationDate() != null && !survivedSet.contains(sp.getCreated()) && sp.getExpirationDate().isAfter(jobRunContext.getJobStarted().getMillis())) {
                            if (isIncrementalWithFullBackups) {
                                savepointService.keepSavepointChain(sp.getCreated(), targetSpMap, candidates, survivedSet, null, null);
                            } else {
                                survivedSet.add(sp.getCreated());
                            }
                        }
                    }
                }

                // Every target savepoint whose time is not in survivedSet is removed; with no
                // target object the remove list stays empty.
                spToRemove = new ArrayList<>();
                for (Savepoint sp : targetSpList) {
                    if (!survivedSet.contains(sp.getCreated())) {
                        spToRemove.add(sp);
                    }
                }
            }
        } else {
            // Outside exact and expiration-date runs only RULESET is handled; any other or null
            // mode fails the whole run.
            if (!isRuleSet(savepointRetentionMode)) {
                throw new FeatureNotSupportedException("unknown savepoint retention mode");
            }

            // The candidates start as all target savepoints keyed by creation time, and
            // targetTimestampSavepointMap remembers which of them are already on the target.
            Map<DateTime, Savepoint> timestampSavepointMap = new HashMap<>(sourceSavepoints.size());
            Map<DateTime, Savepoint> targetTimestampSavepointMap = targetItem == null ? Collections.<DateTime, Savepoint>emptyMap() : new HashMap<>(targetItem.getSavepoints().size());
            if (targetItem != null) {
                for (Savepoint sp : targetItem.getSavepoints()) {
                    // merge source with target.
                    timestampSavepointMap.put(sp.getCreated(), sp);
                    targetTimestampSavepointMap.put(sp.getCreated(), sp);
                }
            }

            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.sp.source.and.target.info",
                    com.company.product.utils.CollectionUtils.toString(sourceSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList())),
                    com.company.product.utils.CollectionUtils.toString(targetTimestampSavepointMap.values().stream().map(Savepoint::toString2).collect(Collectors.toList()))
            ));
            // With copy-latest-only on an incremental-with-full target, only the newest valid
            // source savepoint becomes a candidate. It is retyped FULL with job retention and no
            // expiry or immutable expiry. These setters change the same Savepoint objects that are
            // later copied.
            if (isIncrementalWithFullBackups && isCopyOneLatestOnly) {
                Savepoint latestSavePoint = CollectionUtils.isNotNullAndNotEmpty(sourceSavepoints) ? Collections.max(sourceSavepoints, Comparator.comparing(Savepoint::getCreated)) : null;
                if (latestSavePoint != null) {
                    latestSavePoint.setType(Savepoint.TYPE.FULL);
                    latestSavePoint.setExpirationDate(null).setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
                    latestSavePoint.setImmutableExpired(null);
                    timestampSavepointMap.put(latestSavePoint.getCreated(), latestSavePoint);
                }
            } else {
                // Otherwise every source savepoint missing on the target becomes a candidate,
                // reset to job retention with no expiry. On incremental-with-full targets it is
                // retyped FULL or INCREMENTAL by the run mode, unless it is an encrypted FULL that
                // keeps its type.
                for (Savepoint sp : sourceSavepoints) {
                    if (!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                        boolean shouldKeepEncryptedSavepointType = shouldKeepEncryptedSavepointType(sourceItem, job, sp, fullBackupMode);
                        if (isIncrementalWithFullBackups && !shouldKeepEncryptedSavepointType) {
                            sp.setType(fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);
                        }
                        sp.setExpirationDate(null).setProtectedPolicy(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
                        sp.setImmutableExpired(null);
                        timestampSavepointMap.put(sp.getCreated(), sp);
                    }
                }
            }
            JobOptions jobOptions = job.getJobOptions();

            // Applies the job's max count and its day, week, month, year and immutable keep counts
            // to the merged candidates, and returns the creation times to keep.
            DetermineSurvivorsResponse response = savepointService.determineSurvivors(new DetermineSurvivorsRequest().setCandidates(timestampSavepointMap).
                    setHasIncrementalSavepointType(isIncrementalWithFullBackups).
                    setMaxSavepointCount(jobOptions.getMaxSavepointCount()).
                    setKeepDayCount(jobOptions.getKeepDayCount()).
                    setKeepMonthCount(jobOptions.getKeepMonthCount()).
                    setKeepWeekCount(jobOptions.getKeepWeekCount()).
                    setKeepYearCount(jobOptions.getKeepYearCount()).
                    setKeepImmutableCount(jobOptions.getKeepImmutableCount()).
                    setTargetItem(targetItem));
            Set<DateTime> survivedSet = new HashSet<>(response.getSurvivors());

            // when copying as full, only the first new surviving savepoint stays full, later ones become incremental
            if (isIncrementalWithFullBackups && fullBackup) {
                // Example: new source savepoints A, B and C, with A and B surviving. A stays FULL
                // and i becomes 1. B and C become INCREMENTAL, and B raises i to 2, so the
                // survivors are computed again with the new types.
                int i = 0;
                for (Savepoint sp : sourceSavepoints) {
                    if (!targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                        if (i > 0) {
                            sp.setType(Savepoint.TYPE.INCREMENTAL);
                        }

                        if (survivedSet.contains(sp.getCreated())) {
                            i++;
                        }
                    }
                }

                // Computed again only when at least two new savepoints survived, since only then
                // did a surviving candidate change type.
                if (i > 1) {
                    response = savepointService.determineSurvivors(new DetermineSurvivorsRequest().setCandidates(timestampSavepointMap).
                            setHasIncrementalSavepointType(isIncrementalWithFullBackups).
                            setMaxSavepointCount(jobOptions.getMaxSavepointCount()).
                            setKeepDayCount(jobOptions.getKeepDayCount()).
                            setKeepMonthCount(jobOptions.getKeepMonthCount()).
                            setKeepWeekCount(jobOptions.getKeepWeekCount()).
                            setKeepYearCount(jobOptions.getKeepYearCount()).
                            setKeepImmutableCount(jobOptions.getKeepImmutableCount()).
                            setTargetItem(targetItem));
                    survivedSet = new HashSet<>(response.getSurvivors());
                }
            }

            // Adds the source savepoints that survive retention and that the target does not
            // already have.
            spToAdd = new ArrayList<>();
            for (Savepoint sp : sourceSavepoints) {
                if (survivedSet.contains(sp.getCreated()) && !targetTimestampSavepointMap.containsKey(sp.getCreated())) {
                    spToAdd.add(sp);
                }
            }

            if (targetItem != null) {
                Savepoint lastSavepoint = targetItem.getLastSavepoint();
                // Keeps the last target savepoint, with its chain on incremental-with-full
                // targets, when nothing to copy is newer than it.
                if (shouldKeepLastSavepoint(spToAdd, lastSavepoint)) {
                    if (isIncrementalWithFullBackups) {
                        List<DateTime> candidates = new ArrayList<>(targetTimestampSavepointMap.keySet());
                        Collections.sort(candidates);
                        savepointService.keepSavepointChain(lastSavepoint.getCreated(), targetTimestampSavepointMap, candidates, survivedSet, null, null);
                    } else {
                        survivedSet.add(lastSavepoint.getCreated());
                    }
                }

                spToRemove = new ArrayList<>();
                for (Savepoint sp : targetItem.getSavepoints()) {
                    if (!survivedSet.contains(sp.getCreated())) {
                        spToRemove.add(sp);
                    }
                }
            } else {
                spToRemove = new ArrayList<>();
            }
        }

        // Sorted by Savepoint's natural ordering. run copies in this order, and
        // willCopyOldestSavepointToTargetBo treats the first entry as the oldest.
        Collections.sort(spToAdd);
        // Schedule-retention jobs log the remove list only when it is not empty; other jobs always
        // log both lists.
        if (job.getScheduleRetention()) {
            logBuilder.append(", ");
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
                    com.company.product.utils.CollectionUtils.toString(spToAdd.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
            if (!spToRemove.isEmpty()) {
                logBuilder.append(", ");
                logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.remove.info",
                        com.company.product.utils.CollectionUtils.toString(spToRemove.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
            }
        } else {
            logBuilder.append(", ");
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.add.info",
                    com.company.product.utils.CollectionUtils.toString(spToAdd.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
            logBuilder.append(", ");
            logBuilder.append(Lang.get("services.jobrunner.jo.action.backup.list.sp.remove.info",
                    com.company.product.utils.CollectionUtils.toString(spToRemove.stream().map(Savepoint::toString2).collect(Collectors.toList()))));
        }

        alerter.info(Options.prefixedBy(job), logBuilder.toString());

        return new ImmutablePair<>(spToAdd, spToRemove);
    }

    /**
     * True unless some savepoint to copy was created after the given last savepoint; an empty add
     * list gives true.
     */
    private boolean shouldKeepLastSavepoint(List<Savepoint> spToAdd, Savepoint lastSavepoint) {
        boolean keep = true;
        for (Savepoint sp : spToAdd) {
            if (sp.getCreated().isAfter(lastSavepoint.getCreated())) {
                keep = false;
                break;
            }
        }
        return keep;
    }

    /**
     * True only for an incremental-with-full target with EXACT retention whose source and target
     * repositories share the same data storage type; both storages are cast to BackupRepository.
     */
    protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, final BackupObjectStorage sourceStorage, final BackupObjectStorage targetStorage,
                                                   final JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode) { // NOSONAR
        final BackupRepository sourceRepository = ((BackupRepository) sourceStorage);
        final BackupRepository targetRepository = ((BackupRepository) targetStorage);
        return isTargetIncrementalWithFullBackups && (sourceRepository.getDataStorageType() == targetRepository.getDataStorageType()) && JobOptions.SAVEPOINT_RETENTION_MODE.EXACT.equals(savepointRetentionMode);
    }

    /**
     * False for any storage that is not a BackupRepository, such as a tape cartridge.
     */
    protected boolean isTargetIncrementalWithFullBackup(StorageType targetStorageType) {
        return targetStorageType instanceof BackupRepository && ((BackupRepository) targetStorageType).getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
    }

    /**
     * Hook for subclasses; by default it runs the queued target removals.
     */
    protected void doAfterCopySavepoints(RunJobObjectActionRequest request) {
        removeSavepoints(request);
    }

    /**
     * Skips all removal while timeCounterService reports a system time change. Otherwise it takes
     * out of the queue the savepoints that later kept ones depend on, then removes the rest.
     * Errors are logged and never fail the run.
     */
    private void removeSavepoints(RunJobObjectActionRequest request) {
        try {
            SourceObject sourceObject = request.getContext().getSourceObject();
            boolean isSavepointRemovalSuspended = timeCounterService.systemTimeChanged();
            if (isSavepointRemovalSuspended) {
                return;
            }
            filterSavepointsToRemoveAfterCopy(savepointsToRemove, sourceObject);

            if (CollectionUtils.isNullOrEmpty(savepointsToRemove)) {
                return;
            }

            removeSavepoints(sourceObject, savepointsToRemove);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.BACKUP_COPY_DATA_COPY_OTHER_WEIGHT;
    }

    /**
     * Builds the metadata request for the source VM with the job uuid, name, retention flag and
     * schedule name. If the execution has a custom keep count and the job does not use job
     * retention, it adds an expiry computed from the job start and PROTECT_UNTIL.
     */
    @Override
    protected CreateSavepointMetadataRequest createSourceVmMetadataRequest(JobExecution jobExecution, DateTime jobStart, Identifiable sourceItem) {
        jobExecution = gr.reattach(jobExecution);
        final Job job = jobExecution.getJob();
        CreateSavepointMetadataRequest sourceVmMetadataRequest = new CreateSavepointMetadataRequest(sourceItem)
                .setJobUuid(job.getUuid()).setJobName(job.getName()).setUseJobRetention(job.isUseJobRetention()).setJobScheduleName(jobExecution.getSummary().getScheduleName());

        if (jobExecution.getCustomKeepSavepointCount() != null && !job.isUseJobRetention()) {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(
                    jobStart, jobExecution.getCustomKeepSavepointType(), jobExecution.getCustomKeepSavepointCount());
            sourceVmMetadataRequest.setExpired(expired).setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        }
        return sourceVmMetadataRequest;
    }

    protected void assertSupportedJob(Job job) throws JobRunnerException {
        assertSupportedJob(job, CollectionUtils.set(Job.TYPE.BACKUP_COPY));
        // Tape targets are rejected here; a subclass that overrides this method can accept them.
        if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    protected BackupObject getSourceBo(SourceObject jobObject) {
        return InventoryUtils.getExisting(gr, jobObject.getSourceVid());
    }

    /**
     * Uses get rather than getExisting because the target may not exist yet; callers check the
     * result for null.
     */
    protected BackupObject getTargetBo(SourceObject jobObject) {
        return InventoryUtils.get(gr, jobObject.getTargetVid());
    }

    /**
     * Converts a repository directly. For a tape cartridge it asks the integration of the tape
     * device that the cartridge is assigned to. Any other storage throws
     * FeatureNotSupportedException.
     */
    protected PluginBackupDataStorage getPluginBackupDataStorage(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return PluginDtoHelperService.toPluginType(gr, backupObjectStorage, false);
        } else if (backupObjectStorage instanceof TapeCartridge) {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeService.getTapeDeviceJobServiceIntegration(tapeDevice)
                    .getPluginBackupDataStorage(tapeCartridge);
        } else {
            throw new FeatureNotSupportedException("Backup object storage unsupported");
        }
    }

    /**
     * A repository gives its own transporter host, and a tape cartridge gives the transporter
     * assigned to its tape device; any other storage throws.
     */
    protected TransporterHost getTransporterHost(BackupObjectStorage backupObjectStorage) throws Exception {
        if (backupObjectStorage instanceof BackupRepository) {
            return ((BackupRepository) backupObjectStorage).getTransporterHost();
        } else if (backupObjectStorage instanceof TapeCartridge) {
            TapeCartridge tapeCartridge = (TapeCartridge) backupObjectStorage;
            TapeDevice tapeDevice = tapeService.getTapeDeviceByAssignedCartridge(tapeCartridge);
            return tapeDevice.getAssignedTransporter();
        } else {
            throw new FeatureNotSupportedException("Storage is invalid");
        }
    }

    /**
     * For a federated source the member repository holding this savepoint is the source, and for a
     * federated target the member selected in the state is the target. Otherwise the source
     * object's repository and the target storage are used.
     */
    private Pair<BackupObjectStorage, BackupObjectStorage> getSourceAndTargetStorage(JobObjectRunContext jobObjectRunContext, Savepoint sourceSavepoint) throws Throwable {
        BackupObjectStorage sourceStorage;
        FederatedBackupCopyState federatedBackupCopyState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
        if (federatedBackupCopyState != null && federatedBackupCopyState.isSourceFederatedRepository()) {
            sourceStorage = getSourceStorage(sourceSavepoint);
        } else {
            sourceStorage = getSourceStorage(jobObjectRunContext);
        }

        BackupObjectStorage targetStorage;
        if (federatedBackupCopyState != null && federatedBackupCopyState.isTargetFederatedRepository()) {
            targetStorage = federatedBackupCopyState.getTargetRepository();
        } else {
            targetStorage = getTargetStorage(jobObjectRunContext);
        }

        return new ImmutablePair<>(sourceStorage, targetStorage);
    }

    /**
     * The actual repository id names the repository that holds the savepoint's data, which is a
     * member when the source is federated.
     */
    protected BackupObjectStorage getSourceStorage(Savepoint savepoint) {
        return gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
    }

    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return gr.reattach(sourceItem.getRepository());
    }

    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        return InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
    }

    /**
     * Hook run before a copy to a TAPE target and before a tape recovery copy; the default
     * succeeds, and a non-OK result ends run with that response.
     */
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint savepoint) throws Throwable {
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Returns skipped when the context is not federated. For jobs that are not tape-related it
     * reserves transporter load and bandwidth. For a federated target it then records the space
     * this job run needs on the selected member.
     */
    private RunJobObjectActionResponse doBeforeCreateSavepointForFederatedRepository(RunJobObjectActionRequest request, Savepoint savepoint) throws Throwable {
        if (!request.getContext().isBackupCopyFromOrToFederatedRepository()) {
            return RunJobObjectActionResponse.skipped();
        }

        SourceObject sourceObject = request.getContext().getSourceObject();
        FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);

        if (!request.getContext().getJob().isTapeBackupRelated()) {
            RunJobObjectActionResponse doTransporterLoadResponse = doTransporterLoadForFederatedRepository(request, backupCopyState, sourceObject, savepoint);
            if (!doTransporterLoadResponse.isOkOrSkipped()) {
                return doTransporterLoadResponse;
            }
        }

        if (backupCopyState.isTargetFederatedRepository()) {
            Job job = request.getContext().getJob();
            federatedRepositorySpaceUsageStatisticService.addSpaceForJobRun(job.getName(), job, getSourceBo(sourceObject), backupCopyState.getTargetRepository(), backupCopyState.getSpaceRequired());
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Releases the space recorded before the copy on the target member; it returns skipped when
     * the context is not federated or holds no state.
     */
    private RunJobObjectActionResponse doAfterCreateSavepointForFederatedRepository(RunJobObjectActionRequest request) {
        if (!request.getContext().isBackupCopyFromOrToFederatedRepository()) {
            return RunJobObjectActionResponse.skipped();
        }

        FederatedBackupCopyState backupCopyState = request.getContext().getActionState(FederatedBackupCopyState.class);
        if (backupCopyState == null) {
            return RunJobObjectActionResponse.skipped();
        }

        if (backupCopyState.isTargetFederatedRepository()) {
            Job job = request.getContext().getJob();
            federatedRepositorySpaceUsageStatisticService.removeSpaceForJobRun(job.getName(), job, getSourceBo(request.getContext().getSourceObject()), backupCopyState.getTargetRepository());
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Hook called after the plugin request is built and before the copy runs; it is empty by
     * default.
     */
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable {

    }

    /**
     * Converts the copy result into a response. For OK or stopped copies it has the target object
     * analyzed with the copy date, schedule name and immutability: a keep count in minutes
     * normally, or the source savepoint's immutable expiry in exact runs. It then tries to copy
     * the original id onto the target, logging a failure only at debug level, and returns the
     * response.
     */
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse, Savepoint savepoint, JobObjectRunListener jobObjectRunListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier, DateTime copyDate, boolean isIncrementalWithFullBackups, String targetStorageVid) throws Throwable {
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
        if (response.isOk() || response.isStopped()) {
            // copy finished or stopped: analyze the target backup object
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            boolean isRunJobWithMaintainExactMode = isRunJobWithMaintainExactMode(jobRunContext);
            Job job = gr.reattach(jobRunContext.getJob());
            dataCopyProcessingService.analyzeBackupObjectTarget(
                    runDataCopyResponse,
                    jobObjectRunContext.getSourceObject(),
                    jobObjectRunContext.getSrcInfo(),
                    response.isStopped(),
                    savepoint.getDescription(),
                    copyDate,
                    jobObjectRunContext.getJobExecutionStep(),
                    (BackupCopyJobImpl) getLastPluginJob(),
                    jobExecution.getSummary().getScheduleName(),
                    isRunJobWithMaintainExactMode ? null : getKeepImmutableSavepointCountInMinutes(jobRunContext),
                    isRunJobWithMaintainExactMode ? savepoint.getImmutableExpired() : null,
                    targetStorageVid);
        }
        // Backfill originalId for O365 savepoints if missing on target savepoint
        try { backfillOriginalIdForO365IfMissing(jobObjectRunContext, savepoint);
        } catch (Throwable t) {
            alerter.debug("O365 originalId backfill skipped: {}",   t.getMessage());
        }
        return response;
    }



    /*
    If the latest target savepoint has no originalId value,
    the value from the source savepoint is applied.
     */
    private void backfillOriginalIdForO365IfMissing(JobObjectRunContext ctx, Savepoint srcSp) {

        // A null source savepoint, a missing target object or a target without savepoints ends the
        // backfill without any change; nothing here checks the hypervisor type.
        if (srcSp == null) return;

        SourceObject so = gr.reattach(ctx.getSourceObject());
        BackupObject targetBo = getTargetBo(so);
        if (targetBo == null) return;

        // latest target savepoint by creation time
        Savepoint targetSp = gr.getSingleByAttribute(
                Savepoint.class,
                Restriction.desc("created").max(1),
                "backupObjectSavepointId", targetBo.getId()
        );
        if (targetSp == null) return;

        String tgtOrig = targetSp.getOriginalId();
        String srcOrig = srcSp.getOriginalId();
        // Blank means null or whitespace only. For example, a blank target and source value abc
        // sets abc, while a non-blank target value is never overwritten.
        if ((tgtOrig == null || tgtOrig.trim().isEmpty()) && srcOrig != null && !srcOrig.trim().isEmpty()) {
            targetSp.setOriginalId(srcOrig);
            gr.save(targetSp);
            alerter.info("O365 backfill: set originalId for target savepoint {} -> {}", targetSp.getUuid(), srcOrig);
        }
    }


    protected boolean isExactly(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
        return JobOptions.SAVEPOINT_RETENTION_MODE.EXACT.equals(mode);
    }

    /**
     * RULESET is the only mode that collectAffectedSavepoints accepts outside exact and
     * expiration-date runs.
     */
    protected boolean isRuleSet(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
        return JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(mode);
    }

    protected TapeDeviceJobServiceIntegration getTapeDeviceIntegration(TapeCartridge cartridge) throws TapeServiceException {
        return tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge));
    }

    /**
     * Hook for subclasses; the default returns the object unchanged and does not use crossTapes.
     */
    protected SourceObject getAndResetTargetBo(SourceObject jobObject, boolean crossTapes) throws JobRunnerException {
        return jobObject;
    }

    /**
     * Returns the GENERIC_TASK load allocated to the source transporter id. A missing entry is
     * logged together with the whole map and gives 1.
     */
    private int getDisksToProcess(Map<Long, LoadDetailsHolder> allocatedLoad, long transporterId) {
        LoadDetailsHolder loadDetailsHolder = allocatedLoad.get(transporterId);
        if (loadDetailsHolder == null) {
            alerter.l7error("services.jobrunner.jo.action.backup.sp.no.allocated.load", transporterId, new SerializationUtils.PrettyPrintingMap(allocatedLoad).toString());
            return DEFAULT_TRANSPORTER_LOAD_WHEN_MISSING;
        }
        return loadDetailsHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
    }

    /**
     * Without schedule retention this is the job's own mode. With it, repository-to-repository and
     * to-tape copies use RULESET when copying only the latest or when a max count is set, and null
     * when a custom retention setting is present. Otherwise they use the job mode, defaulting to
     * EXACT and FOREVER respectively. Any other schedule-retention job uses the job mode.
     */
    protected JobOptions.SAVEPOINT_RETENTION_MODE getSavepointRetentionMode(Job job, boolean hasCustomSavepointRetentionSetting, boolean isCopyOneLatestOnly, boolean hasMaxSavePointCount) {
        if (job.getScheduleRetention()) {
            if (job.isBackupCopyRepositoryToRepository()) {
                if (isCopyOneLatestOnly || hasMaxSavePointCount) {
                    return JobOptions.SAVEPOINT_RETENTION_MODE.RULESET;
                }
                if (!hasCustomSavepointRetentionSetting) {
                    return job.getJobOptions().getSavepointRetentionMode() != null ? job.getJobOptions().getSavepointRetentionMode() : JobOptions.SAVEPOINT_RETENTION_MODE.EXACT;
                }
                return null;
            } else if (job.isBackupCopyToTape()) {
                if (isCopyOneLatestOnly || hasMaxSavePointCount) {
                    return JobOptions.SAVEPOINT_RETENTION_MODE.RULESET;
                }

                if (!hasCustomSavepointRetentionSetting) {
                    return job.getJobOptions().getSavepointRetentionMode() != null ? job.getJobOptions().getSavepointRetentionMode() : JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER;
                }
                return null;
            } else {
                return job.getJobOptions().getSavepointRetentionMode();
            }
        }

        return job.getJobOptions().getSavepointRetentionMode();
    }

    // True when the run creates savepoints with an expiration date: the job uses schedule retention,
    // or a job without schedule retention is run with a custom retention setting;
    // never when only the latest savepoint is copied or a max savepoint count is set.
    public boolean isJobRunCreateSavepointWithExpirationDate(Job job, boolean hasCustomSavepointRetentionSetting, boolean isCopyOneLatestOnly, boolean hasMaxSavePointCount) {
        boolean jobWithScheduleRetention = job.getScheduleRetention();
        boolean oldJobHasCustomRetention = !jobWithScheduleRetention && hasCustomSavepointRetentionSetting;

        // Example: a schedule-retention job copying all savepoints with no max count gives true;
        // the same job with a max count of 5, or with copy-latest-only, gives false.
        return (jobWithScheduleRetention || oldJobHasCustomRetention) && !isCopyOneLatestOnly && !hasMaxSavePointCount;
    }

    /**
     * Picks the expiration date written for a copied savepoint. Exact repository-to-repository
     * runs and tape-to-repository recovery use the source savepoint's own date. Otherwise the
     * run's custom retention applies, and after that the selected schedule's retention for an
     * unscheduled run of a schedule-retention job; if none applies the result is null. Errors are
     * logged and give null.
     */
    private DateTime getSavepointExpirationDateByJob(Job job, JobRunContext jobRunContext, Savepoint savepoint) {
        try {
            DateTime expiredDate = null;
            boolean isExactly = job.isBackupCopyRepositoryToRepository() && isRunJobWithMaintainExactMode(jobRunContext) || job.isRecoveryTapeBackupToRepository();
            JobScheduleProperties selectedSchedule = jobRunContext.getJobSchedule();
            boolean isUseScheduleRetention = job.getScheduleRetention() && !jobRunContext.isScheduledRun() && selectedSchedule != null && selectedSchedule.hasCustomRetentionSettingInfo();

            if (isExactly) {
                // - reuse already calculated expired date, for a particular source savepoint;
                expiredDate = savepoint.getExpirationDate();
            } else if (jobRunContext.hasCustomRetentionSetting()) {
                // - calculate expired date based on custom retention setting during job run creation;
                expiredDate = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(
                        savepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
            } else if (isUseScheduleRetention) {
                //- calculate expired date based on schedule retention setting;
                expiredDate = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(
                        savepoint.getCreated(), selectedSchedule.getCustomKeepSavepointType(), selectedSchedule.getCustomKeepSavepointCount());
            }
            return expiredDate;
        } catch (Throwable t) {
            alerter.error(t);
        }

        return null;
    }

    /**
     * Only repository-to-repository copies can run in exact mode. With schedule retention and no
     * mode set, the run is exact unless it has a custom retention setting; otherwise it is exact
     * when the mode is EXACT.
     */
    private boolean isRunJobWithMaintainExactMode(JobRunContext jobRunContext) {
        Job job = jobRunContext.getJob();
        if (job.isBackupCopyRepositoryToRepository()) {
            if (job.getScheduleRetention() && job.getJobOptions().getSavepointRetentionMode() == null) {
                return !jobRunContext.hasCustomRetentionSetting();
            } else {
                return isExactly(job.getJobOptions().getSavepointRetentionMode());
            }
        }
        return false;
    }

    /**
     * A null, zero or negative max count means no limit.
     */
    protected boolean hasMaxSavepointCount(JobRunContext jobRunContext) {
        final Job job = jobRunContext.getJob();
        return job.getJobOptions().getMaxSavepointCount() != null && job.getJobOptions().getMaxSavepointCount() > 0;
    }

    /**
     * Returns the source savepoints to add for one missing source savepoint under schedule
     * retention. On incremental-with-full sources it works on the savepoint's full/incremental
     * chain. It returns nothing if an incremental's chain is already being added or no chain
     * member is unexpired; otherwise it takes the chain members not on the target, newer than the
     * last target savepoint outside exact mode. Other sources add the savepoint alone if it is not
     * on the target and not expired.
     */
    private List<Savepoint> getDependSavepointChain(boolean isExactMode, boolean isIncFullBackupType, JobRunContext jobRunContext, Savepoint checkedSavepoint,
                                                    Set<DateTime> targetSpSet, List<Savepoint> spToAdd,
                                                    DateTime lastSourceSavepoint, DateTime lastTargetSp) throws SavepointServiceException {
        List<Savepoint> savepoints = new ArrayList<>();
        if (isIncFullBackupType) {
            List<Savepoint> chainSavepoints = savepointService.getChainFullIncSavepointList(checkedSavepoint);

            // An incremental whose chain already has a member in spToAdd was added with that
            // chain, so nothing more is returned.
            if (checkedSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL) && !spToAdd.isEmpty()) {
                for (Savepoint s : spToAdd) {
                    if (chainSavepoints.contains(s)) {
                        return savepoints;
                    }
                }
            }
            boolean keepChain = hasSavepointNotExpiredYetInChain(isExactMode, jobRunContext, chainSavepoints);

            if (keepChain) {
                // If the chain contains the newest source savepoint, every eligible member is
                // copied whatever its expiry.
                boolean isLastSourceChain = chainSavepoints.stream().anyMatch(t -> t.getCreated().equals(lastSourceSavepoint));
                Savepoint lastSavepoint = chainSavepoints.get(chainSavepoints.size() - 1);

                for (Savepoint savepoint : chainSavepoints) {
                    boolean isAfterLatestTargetSP = isExactMode ? true : lastTargetSp == null || savepoint.getCreated().isAfter(lastTargetSp);
                    if (!targetSpSet.contains(savepoint.getCreated()) && isAfterLatestTargetSP) {
                        if (isLastSourceChain) {
                            savepoints.add(savepoint);
                        } else if (savepoint.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
                            Long jobStartedMillis = jobRunContext.getJobStarted().getMillis();
                            boolean savepointNotExpiredYet;
                            if (isExactMode) {
                                savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, savepoint.getExpirationDate(), null, null, null);
                            } else {
                                savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, null, savepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
                            }
                            if (savepointNotExpiredYet) {
                                savepoints.add(savepoint);
                            } else if (!savepoint.equals(lastSavepoint)) {
                                List<Savepoint> savepointList = chainSavepoints.stream().filter(s -> s.getCreated().isAfter(savepoint.getCreated())).collect(Collectors.toList());
                                boolean hasDependSavepointNotExpired = hasSavepointNotExpiredYetInChain(isExactMode, jobRunContext, savepointList);
                                if (hasDependSavepointNotExpired) {
                                    savepoints.add(savepoint);
                                }
                            }
                        } else {
                            // Full savepoints of a kept chain are copied whenever they are missing
                            // on the target and new enough.
                            savepoints.add(savepoint);
                        }
                    }
                }
            } else {
                return savepoints;
            }

        } else {
            // In exact mode the savepoint's own expiration date decides, and no date counts as not
            // expired; for example, an expiry after the job start adds it.
            if (isExactMode) {
                if (!targetSpSet.contains(checkedSavepoint.getCreated())) {
                    boolean spNotExpiredAfterCopy = checkedSavepoint.getExpirationDate() != null &&
                            checkedSavepoint.getExpirationDate().isAfter(jobRunContext.getJobStarted().getMillis());
                    if (checkedSavepoint.getExpirationDate() == null || spNotExpiredAfterCopy) {
                        savepoints.add(checkedSavepoint);
                    }
                }
            } else {
                // Otherwise the expiry is computed from the creation time with the run's custom
                // keep type and count, and is compared with the job start.
                if (!targetSpSet.contains(checkedSavepoint.getCreated())) {
                    DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(
                            checkedSavepoint.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
                    boolean spNotExpiredAfterCopy = expired.isAfter(jobRunContext.getJobStarted().getMillis());
                    if (spNotExpiredAfterCopy) {
                        savepoints.add(checkedSavepoint);
                    }
                }
            }
        }
        return savepoints;
    }

    /**
     * With a keep type, computes the expiry from the creation time, keep type and count; without
     * one, uses the given date, where null never expires. Not expired means the expiry is strictly
     * after the job start millis, so an expiry equal to the start counts as expired.
     */
    private boolean savepointNotExpiredYet(Long jobStartedMillis, DateTime expirationDate, DateTime savepointCreated, JobScheduleConstants.CustomKeepSavepointType keepSavepointType, Integer keepSavepointCount) {
        if (keepSavepointType != null) {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(savepointCreated, keepSavepointType, keepSavepointCount);
            return expired.isAfter(jobStartedMillis);
        } else {
            return expirationDate == null || expirationDate.isAfter(jobStartedMillis);
        }
    }

    /**
     * True as soon as one chain member is unexpired at job start, using stored dates in exact mode
     * and the run's custom retention otherwise; an empty list gives false.
     */
    private boolean hasSavepointNotExpiredYetInChain(boolean isRunJobWithMaintainExactMode, JobRunContext jobRunContext, List<Savepoint> chainSavepoints) {
        Long jobStartedMillis = jobRunContext.getJobStarted().getMillis();
        for (Savepoint s : chainSavepoints) {
            if (isRunJobWithMaintainExactMode) {
                boolean savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, s.getExpirationDate(), null, null, null);
                if (savepointNotExpiredYet) {
                    return true;
                }
            } else {
                boolean savepointNotExpiredYet = savepointNotExpiredYet(jobStartedMillis, null, s.getCreated(), jobRunContext.getCustomKeepSavepointType(), jobRunContext.getCustomKeepSavepointCount());
                if (savepointNotExpiredYet) {
                    return true;
                }
            }
        }
        return false;
    }

    private DateTime getSavepointExpiredDateBySourceJob(Savepoint savepoint, String sourceVid, boolean isIncrementalWithFullBackups) throws Throwable {
        savepoint = gr.reattach(savepoint);
        GetDependentJobsResponse dependentJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(sourceVid, Job.FILTER_TYPE.TARGETS));
        Job sourceJob = !dependentJobs.getBlockingJobs().isEmpty() ? dependentJobs.getBlockingJobs().get(0) : null;
        if (sourceJob != null && !sourceJob.getScheduleRetention()) {
            JobOptions jobOptions = sourceJob.getJobOptions();

            Map<DateTime, Savepoint> spMap = new HashMap<>();
            List<Savepoint> spList = gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created"), "backupObjectSavepointId", savepoint.getBackupObjectSavepointId());
            for (Savepoint s : spList) {
                spMap.put(s.getCreated(), s);
            }

            CalculateExpiredDateRequest request = new CalculateExpiredDateRequest().setSavepointMap(spMap)
                    .setHasFullIncrementalSavepoint(isIncrementalWithFullBackups).setDays(jobOptions.getKeepDayCount())
                    .setWeeks(jobOptions.getKeepWeekCount()).setMonths(jobOptions.getKeepMonthCount())
                    .setYears(jobOptions.getKeepYearCount());

            alerter.l7info(Options.prefixedBy(savepoint), "services.job.jo.sch.rtn.migrate.starts", request.toString());

            CalculateExpiredDateResponse response = savepointRetentionMigrateService.calculateExpirationDate(request);

            Map<DateTime, DateTime> expiredMap = response.getExpiredMap();

            for (Savepoint sp : spList) {
                if (sp.getId().equals(savepoint.getId()) && expiredMap.containsKey(sp.getCreated())) {
                    return expiredMap.get(sp.getCreated());
                }
            }
        }

        return null;
    }

    /**
     * Serializes the request's job name, uuid, schedule name, expiry, protection policy,
     * job-retention flag and encryption info as UTF-8 JSON of an Office365Metadata object;
     * preparePluginCall uses it for every source type. Any error is logged and gives null.
     */
    private byte[] createMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            Office365Metadata metadata = new Office365Metadata();
            metadata.setJobName(vmMetadataRequest.getJobName());
            metadata.setJobUuid(vmMetadataRequest.getJobUuid());
            metadata.setJobScheduleName(vmMetadataRequest.getJobScheduleName());
            metadata.setExpired(vmMetadataRequest.getExpired());
            metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, vmMetadataRequest.getProtectedPolicy()));
            metadata.setUseJobRetention(vmMetadataRequest.getUseJobRetention());
            metadata.setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());

            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return null;
    }

    /**
     * Only for incremental-with-full targets: walks the target savepoints from the end of the list
     * to the start, and takes out of the remove list any queued savepoint that a later kept
     * incremental depends on. Example: F1, I2 and I3 with F1 and I2 queued. I3 is kept and sets
     * the flag. I2 stays and keeps the flag. F1 stays and clears it.
     */
    private void filterSavepointsToRemoveAfterCopy(final List<Savepoint> savepointsToRemove, final SourceObject jobObject) throws Exception {
        if (savepointsToRemove == null || savepointsToRemove.isEmpty()) {
            return;
        }

        StorageType storageType = InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid());
        if (!isTargetIncrementalWithFullBackup(storageType)) {
            return;
        }

        gr.read(() -> {
            BackupObject targetItem = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
            Set<DateTime> toRemoveTimestampSet = savepointsToRemove.stream().map(Savepoint::getCreated).collect(Collectors.toSet());
            List<Savepoint> targetSavepoints = targetItem.getSavepoints();
            int index = targetSavepoints.size() - 1;
            boolean hasDependant = false;
            for (int i = index; i >= 0; i--) {
                Savepoint targetSavepoint = targetSavepoints.get(i);
                if (toRemoveTimestampSet.contains(targetSavepoint.getCreated())) {
                    if (hasDependant) {
                        savepointsToRemove.removeIf(sp -> sp.getCreated().equals(targetSavepoint.getCreated()));
                        hasDependant = targetSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);
                    }
                } else {
                    hasDependant = targetSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);
                }
            }
        });
    }
}
