/*
 * Runs an export of one or more backup savepoints as a registered, cancellable operation. First it
 * takes shared locks on each source's backup object, savepoint, repository and transporter host.
 * It then checks that the repository is attached and accessible, reserves transporter load, and
 * asks the subclass to build one VM sub-operation per source. Each sub-operation runs as its own
 * queued task that waits for a free load slot, calls the subclass's runExport and records the
 * outcome on the parent operation. These tasks share a local monitor, and the last one to finish
 * sends the success, failure or stop result and releases the locks, registration and transporter
 * load.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.exportbackup.call.util.ExportProgressListener;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.events.ExportBackupVmFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportBackupVmStartedEvent;
import com.company.product.services.exportbackup.core.events.dto.ExportSourceJsonDto;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.exportbackup.core.model.ExportBackupVmOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Subclasses supply the VM sub-operations, the plugin call and the stop, complete and fail hooks.
 * This base class owns the locking, the transporter load, the task scheduling and the building of
 * the final result.
 */
public abstract class AbstractExportBackupOperation {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected TransporterService transporterService;
    @Autowired
    protected BackupObjectService backupObjectService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    /**
     * Used for all operation logging and events. alerterDump below is only handed to the plugin
     * log service together with this alerter.
     */
    @Autowired
    @Qualifier("AlerterExportBackup")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;
    @Autowired
    protected PluginService pluginService;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Used only in convertToExportSourcePlugin, to decide whether a savepoint is encrypted and to
     * fetch its encryption info.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    /**
     * Call order is register, lock, validate the repository, reserve load, then start the exports.
     * runExports only queues the tasks and returns, so a normal return means the exports have
     * started, not that they have finished. Any Throwable marks the operation failed, runs the
     * fail hook, logs it and is rethrown wrapped in ExportBackupServiceException.
     */
    protected void runOperation(ExportBackupOperation operation, ExportToFolderRequest request)
            throws ExportBackupServiceException {
        // Starts as true so that failures before the repository check report the full description
        // of the Throwable. Once a detached repository is seen it is false, and only the exception
        // message (the localized reason built below) is stored.
        boolean attached = true;
        try {
            // register to operation service
            this.operationService.register(operation);
            // lock resources
            LockContainer lockContainer = this.lockResources(request.getExportSources());
            operation.setLockContainer(lockContainer);
            // Only the first source is used to resolve the repository. For a federated member, the
            // check below then makes sure every savepoint has the same actual repository.
            BackupObject bo =
                    InventoryUtils.get(gr, request.getExportSources().get(0).getBoVid());
            Savepoint sp =
                    InventoryUtils.get(gr, request.getExportSources().get(0).getSpVid());
            BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
            // Federated repository members may hold savepoints in different actual repositories,
            // so a mixed selection is rejected before any load is reserved.
            if(br.isFederatedRepositoryMember()) {
                List<String> savepointVidList = request.getExportSources()
                        .stream()
                        .map(ExportSourceRequest::getSpVid)
                        .collect(Collectors.toList());
                this.validateSavepointForFederatedRepository(savepointVidList);
            }
            attached = br.getStateInfo().getAttached();
            if(!attached) {
                String reason = Lang.get("exportbackup.operation.repository.maintenance.in.progress",
                        br.getName(),
                        Lang.get("exportbackup.execute.error.repository.detached"));
                throw new ExportBackupServiceException(reason);
            }
            if (br.getStateInfo().getState().isInaccessible()) {
                String reason = Lang.get("exportbackup.operation.repository.maintenance.in.progress",
                        br.getName(),
                        Lang.get("exportbackup.operation.repo.inaccessible"));
                throw new ExportBackupServiceException(reason);
            }
            // assign transporter load
            AssignTransporterLoadResponse response = this.assignTransporterLoad(
                    operation, request.getExportSources().size(), bo, br.getTransporterHost());
            // Stays 0 when nothing was allocated. Otherwise it is the GENERIC_TASK load granted on
            // the repository's own transporter host, which is the same host the request was made
            // for.
            int maximumLoad = 0;
            if (response.getAllocatedLoad().size() > 0) {
                maximumLoad = response.getAllocatedLoadFor(br.getTransporterHost().getId())
                        .getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
            }

            // The stop flag is checked before the load result, so a stop requested while waiting
            // for load runs the stop hook even if the load was granted.
            if (operation.isStopped()) {
                this.processOnStopOperation(operation);
            } else if (response.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                operation.setFailed(Lang.get("exportbackup.operation.transporter.load.timeout",
                        response.getResult()));
                this.processOnFailOperation(operation);
            } else if (response.getResult() == AssignTransporterLoadResponse.RESULT.SATISFIED) {
                operation.setTransporterLoadRequestId(response.getRequestId());

                operation.setMaxTransporterLoad(maximumLoad);

                // set source object
                JobTypeDescriptor jobTypeDescriptor =
                        this.eventRenderingService.describe(EventConstants.ACTIVITY.NONE, bo.getHvType());
                operation.setSourceObject(jobTypeDescriptor.getSourceObject(false));

                // is linux or not
                operation.setLinuxTransporter(br.getTransporterHost().isLinuxTransporter());

                // create vm operations
                List<ExportBackupVmOperation> exportBackupVmOperations = this.createExportBackupVmOperations(
                        operation, request);
                operation.setVmOperations(exportBackupVmOperations);

                // stop all plugin requests when the operation is cancelled
                operation.getProgressListener().addCallback((reasons) -> {
                    operation.getVmOperations().forEach(vmOperation -> {
                        vmOperation.getPluginRequest().setStop(true);
                    });
                });

                // run exports
                this.runExports(operation);
            }

        } catch (Throwable t) {
            // set fail instead
            operation.setFailed(attached ? Utils.getDescription(t) : t.getMessage());

            this.processOnFailOperation(operation);

            alerter.l7info("exportbackup.operation.fail",
                    operation.getUuid(),
                    operation.getName(),
                    Utils.getDescription(t));
            throw new ExportBackupServiceException(t);

        } finally {

            // Runs on every exit, but only releases resources once the operation reports that all
            // exports have finished. On the normal path the release is left to the last per-VM
            // task in runExports.
            cleanResourcesOnCompleteAll(operation);
        }
    }

    /**
     * Requests GENERIC_TASK load equal to the number of sources on the given transporter host.
     * With 3 sources the map is {hostId: {GENERIC_TASK: 3}}. The stop listener makes the wait give
     * up as soon as the operation is stopped, and the timeout comes from
     * TRANSPORTER_LOAD_SECONDS_TIME_OUT.
     */
    private AssignTransporterLoadResponse assignTransporterLoad(
            ExportBackupOperation operation, int size, BackupObject bo, TransporterHost transporterHost) {

        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return operation.isStopped();
            }
        };

        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        mapLoad.put(
                transporterHost.getId(),
                new LoadDetailsRequestHolder(
                        CollectionUtils.map(
                                TransporterHost.LOAD_TYPE.GENERIC_TASK, size)
                )
        );
        AssignTransporterNonJobLoadRequest loadRequest =
                new AssignTransporterNonJobLoadRequest(
                        mapLoad,
                        ExportBackupConstants.TRANSPORTER_LOAD_SECONDS_TIME_OUT,
                        transportLoadStopListener,
                        new RequestDescription("Export: " + bo.getName(), bo.getId()),
                        false);

        return this.transporterService.assignTransporterNonJobLoad(loadRequest);
    }

    /**
     * Requests all shared locks in one call. If they are not granted, the message depends on the
     * first blocking lock. Self-healing, space reclaim and the two verification reasons produce a
     * repository-maintenance message naming the first source's repository; any other reason, or no
     * blocking info, falls back to naming the blocking activity.
     */
    private LockContainer lockResources(List<ExportSourceRequest> exportSourceRequests)
            throws ExportBackupServiceException {
        List<LockRequest> sharedLockRequests =
                this.getSharedLockRequestsByExportSourceRequests(exportSourceRequests);
        LockContainer lockContainer = this.lockService.lock(sharedLockRequests, null);
        if (lockContainer.notGranted()) {
            String exceptionMessage = null;
            if (lockContainer.getFirstBlockingLockInfo() != null) {
                switch (lockContainer.getFirstBlockingLockInfo().getLockReason()) {
                    case SELF_HEALING:
                    case SPACE_RECLAIM:
                    case BACKUP_VERIFICATION:
                    case BACKUP_OBJECT_VERIFICATION:
                        exceptionMessage = Lang.get("exportbackup.operation.repository.maintenance.in.progress",
                                getBackupRepositoryName(exportSourceRequests.get(0)),
                                Lang.get("exportbackup.operation.repository.maintenance.in.progress.reason"));
                        break;
                    default:
                        break;
                }
            }

            // Reached both when there was no blocking-lock info and when its reason is not one of
            // the four maintenance cases.
            if (exceptionMessage == null) {
                String reason = LockUtils.getBlockingActivity(lockContainer, this.gr);
                exceptionMessage = Lang.get("exportbackup.operation.lock.resource.not.granted.exception", reason);
            }
            throw new ExportBackupServiceException(exceptionMessage);
        } else {
            return lockContainer;
        }
    }

    /**
     * Returns null if the request or its backup object is missing or the repository cannot be
     * reattached, so the maintenance message is still built without a name.
     */
    private String getBackupRepositoryName(ExportSourceRequest exportSourceRequest) {
        if (exportSourceRequest == null) {
            return null;
        }
        BackupObject bo = InventoryUtils.get(gr, exportSourceRequest.getBoVid());
        if (bo == null) {
            return null;
        }
        BackupRepository br = gr.reattach(bo.getRepository());
        return br != null ? br.getName() : null;
    }

    /**
     * Builds four shared EXPORT_BACKUP locks per source (backup object, savepoint, actual
     * repository and its transporter host), all under one owner, so 2 sources give 8 requests. A
     * null list gives no locks.
     */
    private List<LockRequest> getSharedLockRequestsByExportSourceRequests(
            List<ExportSourceRequest> exportSourceRequests) throws ExportBackupServiceException {

        try {
            if (exportSourceRequests == null) {
                return Collections.emptyList();
            }

            List<LockRequest> lockRequests = new ArrayList<>(exportSourceRequests.size());
            LockOwner owner = LockOwner.create("Export backup session");
            for (ExportSourceRequest sourceRequest : exportSourceRequests) {
                BackupObject bo = InventoryUtils.getExisting(gr, sourceRequest.getBoVid());
                Savepoint sp = InventoryUtils.getExisting(gr, sourceRequest.getSpVid());
                // A savepoint with a non-default block size rejects the whole export before any
                // lock is taken. A null block size is accepted.
                if (sp.getBlockSize() != null && !sp.getBlockSize().equals(CommonConstants.DEFAULT_BLOCK_SIZE)) {
                    throw new ExportBackupServiceException(
                            Lang.get("exportbackup.operation.not.supported.block.size"));
                }
                BackupRepository br =
                        this.backupRepositoryService.getActualBackupRepository(bo, sp);
                TransporterHost th = this.gr.reattach(br.getTransporterHost());
                lockRequests.add(
                        LockRequest.shared(bo, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP)
                );
                lockRequests.add(
                        LockRequest.shared(sp, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP)
                );
                lockRequests.add(
                        LockRequest.shared(br, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP)
                );
                lockRequests.add(
                        LockRequest.shared(th, owner, LockingConstants.LOCK_REASON.EXPORT_BACKUP)
                );
            }

            return lockRequests;

        } catch (Throwable t) {
            // Wraps everything, including the block-size rejection above and failures from
            // getExisting, into ExportBackupServiceException.
            throw new ExportBackupServiceException(t);
        }

    }

    /**
     * Queues one task per VM sub-operation. LOCK is created per call, so it only serialises the
     * tasks of this operation. It guards the shared failure counters, the common reason and the
     * single completion decision.
     */
    private void runExports(ExportBackupOperation operation) {
        Object LOCK = new Object();
        for (ExportBackupVmOperation vmOperation : operation.getVmOperations()) {

            String taskName = Lang.get("exportbackup.operation.subtask", vmOperation.getBoName());
            this.taskExecutorService.queue(taskName, (taskFactory) -> {
                CommonExportRequest pluginRequest = vmOperation.getPluginRequest();

                try {
                    // Blocks until a transporter load slot is held or the operation is stopped or
                    // succeeded. An interrupt ends up in the catch below as a failure.
                    waitAvailableTransporterLoad(operation);
                    if (!operation.isStopped()) {
                        alerter.l7info("exportbackup.operation.running.plugin.request.start",
                                operation.getUuid(), vmOperation.getBoName(),
                                String.valueOf(pluginRequest));
                        // run export
                        this.runExport(pluginRequest);
                        // The success counter on the parent is raised before the VM state becomes
                        // completed. Both happen only if runExport returned without throwing.
                        operation.exportSuccess();
                        vmOperation.exportCompleted();

                        alerter.l7info("exportbackup.operation.running.plugin.request.success",
                                operation.getUuid(), vmOperation.getBoName(),
                                String.valueOf(pluginRequest));
                    } else {
                        // A stop that arrives before the export starts leaves this VM as stopped
                        // rather than failed.
                        vmOperation.exportStopped();
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    alerter.l7error("exportbackup.operation.running.plugin.request.fail",
                            operation.getUuid(), vmOperation.getBoName(),
                            String.valueOf(pluginRequest));
                    vmOperation.exportFailedWithReason(
                            this.getFailReason(t, pluginRequest, operation.isLinuxTransporter()));
                    // The first error that ExportBackupUtils classes as common becomes the
                    // operation's shared reason. Later errors, and errors that are not common,
                    // only call exportFail. Holding the lock prevents two tasks from both seeing a
                    // null common reason.
                    synchronized (LOCK) {
                        if (operation.getCommonReason() == null && ExportBackupUtils.isCommonFailedError(t)) {
                            operation.exportFailedWithCommonReason(
                                    this.getCommonFailedReason(t, pluginRequest, operation.isLinuxTransporter()));
                        } else {
                            operation.exportFail();
                        }
                    }
                } finally {
                    // Runs for every outcome. It sends the VM-finished event, turns a VM still in
                    // INITIAL into a failure with a generic reason, tries cleanup and then, at
                    // most once per operation, decides the final result.
                    synchronized (LOCK) {
                        processOnFinishVmOperation(operation, vmOperation);
                        // INITIAL here means the task ended without the VM reaching completed,
                        // stopped or failed. It is counted as one more failure so that the finish
                        // count still adds up.
                        if (vmOperation.isInitialState()) {
                            String failedReason = ExportBackupUtils.getGenericFailedReason(pluginRequest);
                            vmOperation.exportFailedWithReason(failedReason);
                            operation.exportFail();
                        }
                        this.cleanResourcesOnCompleteAll(operation);
                        // if process on complete all or stop already => ignore
                        if (!operation.hasProcessedOnCompleteAllOrStopAlready()) {
                            if (operation.isStopped()) {
                                this.processOnStopOperation(operation);
                                operation.hasProcessedOnStop();
                                alerter.l7info("exportbackup.operation.stop",
                                        operation.getUuid(),
                                        operation.getName());
                            } else if (operation.isFinishAllExports()) {
                                // The operation is first marked succeeded, then overridden with a
                                // failure when fewer exports succeeded than were started. For
                                // example, 2 successes out of 3 VMs gives a failed operation.
                                operation.setSucceeded();
                                if (operation.getSuccessExports() < operation.getVmOperations().size()) {
                                    // When a common reason exists, it overwrites the failed reason
                                    // of every VM sub-operation before the reasons are collected.
                                    synchronizeCommonFailedReason(operation);
                                    String reason = this.collectFailReasons(operation);
                                    operation.setFailed(reason);
                                    this.processOnFailOperation(operation);
                                } else {
                                    this.processOnCompleteOperation(operation);
                                }
                                operation.hasProcessedOnCompleteAll();
                                // Logs the elapsed whole seconds from the operation's start to
                                // now.
                                alerter.l7info("exportbackup.operation.done",
                                        operation.getUuid(),
                                        operation.getName(),
                                        Seconds.secondsBetween(operation.getStarted(),
                                                DatetimeUtils.getCurrentDatetime()).getSeconds());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Polls until the operation accepts one more running load, or until it is stopped or already
     * succeeded. It sleeps TRANSPORTER_LOAD_WAIT_AVAILABLE between tries, and the caller checks
     * the stop flag again afterwards.
     */
    private void waitAvailableTransporterLoad(ExportBackupOperation operation) throws InterruptedException {
        while (!operation.increaseRunningTransporterLoad() &&
                !operation.isStopped() &&
                !operation.isSucceeded()) {
            Thread.sleep(ExportBackupConstants.TRANSPORTER_LOAD_WAIT_AVAILABLE);
        }
    }

    /**
     * Reached from runOperation's finally and from every VM task's finally. It does nothing until
     * the operation reports all exports finished; then it unlocks, unregisters and removes the
     * transporter load by its request id.
     */
    private void cleanResourcesOnCompleteAll(ExportBackupOperation operation) {
        if (operation.isFinishAllExports()) {

            // unlock
            this.lockService.unlock(operation.getLockContainer());

            // unregister operation
            this.operationService.unregister(operation);

            // remove transporter load
            this.transporterService.removeTransporterLoad(
                    new RemoveTransporterLoadRequest(operation.getTransporterLoadRequestId()));
        }
    }

    private String collectFailReasons(ExportBackupOperation operation) {
        return getSummaryFailedReasons(operation.getFailedReasons(), operation.getVmOperations().size());
    }

    /**
     * Expects at least one reason. With several reasons it writes a header with the count and the
     * total, then one " - " line per reason. For example, 2 reasons out of 5 VMs give the header
     * for (2, 5) followed by "\n - r1\n - r2". A single reason is returned as it is, with no
     * header.
     */
    private String getSummaryFailedReasons(List<String> failedReasons, int totalOfVmOperations) {
        StringBuilder sb = new StringBuilder();
        if (failedReasons.size() > 1) {
            sb.append(
                    Lang.get("exportbackup.operation.fail.reason",
                            failedReasons.size(), totalOfVmOperations)
            );
            failedReasons.forEach(s -> sb.append("\n - ").append(s));

        } else {
            sb.append(failedReasons.get(0));
        }
        return sb.toString();
    }

    /**
     * With no common reason, the per-VM reasons are left as they are.
     */
    private void synchronizeCommonFailedReason(ExportBackupOperation operation) {
        if (operation.getCommonReason() != null) {
            operation.getVmOperations()
                    .forEach(o -> o.setFailedReason(operation.getCommonReason()));
        }
    }

    /**
     * Turns one source request into the plugin's ExportSource. Disk vids are resolved to
     * identifiers in request order. An encrypted savepoint whose encryption info has no hash is
     * rejected. Any Throwable, including a missing disk, is wrapped.
     */
    protected ExportSource convertToExportSourcePlugin(ExportSourceRequest exportSourceRequest)
            throws ExportBackupServiceException {
        try {
            // get models
            BackupObject bo = InventoryUtils.get(gr, exportSourceRequest.getBoVid());
            Savepoint sp = InventoryUtils.get(gr, exportSourceRequest.getSpVid());

            // get disk identifiers
            List<String> diskIdentifiers = new ArrayList<>(exportSourceRequest.getSpDiskVids().size());
            for (String diskVid : exportSourceRequest.getSpDiskVids()) {
                Disk disk = InventoryUtils.get(gr, diskVid);
                diskIdentifiers.add(disk.getIdentifier());
            }

            // check encryption options
            boolean isEncrypted = this.savepointEncryptionOptionsService.isEncrypted(sp);
            BackupEncryptionInfo backupEncryptionInfo = this.savepointEncryptionOptionsService.getSavepointEncryptionInfo(
                    sp, exportSourceRequest.getEncryptionPasswordId());
            if (isEncrypted && Objects.isNull(backupEncryptionInfo.getHash())) {
                throw new ExportBackupServiceException("Feature does not support");
            }

            // get backup repository
            BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);

            // build source plugin
            return new ExportSource()
                    .setBr(
                            PluginDtoHelperService.toPluginType(gr, br, false)
                    )
                    .setBackupUuid(
                            bo.getUuid()
                    )
                    .setBackupHvType(
                            DtoHelperService.convertTo(PluginConstants.HV_TYPE.class, bo.getHvType())
                    )
                    .setSavepointUuid(
                            sp.getUuid()
                    )
                    .setDiskIdentifiers(
                            diskIdentifiers
                    )
                    .setBackupEncryptionInfo(
                            backupEncryptionInfo
                    );
        } catch (Throwable t) {
            throw new ExportBackupServiceException(t);
        }
    }

    /**
     * A null request maps to null, so the list conversion below keeps a null entry at the same
     * position.
     */
    private ExportSourceJsonDto convertToExportSourceJsonDto(ExportSourceRequest exportSourceRequest) {
        return exportSourceRequest == null ? null :
                new ExportSourceJsonDto()
                        .setBoVid(exportSourceRequest.getBoVid())
                        .setSpVid(exportSourceRequest.getSpVid())
                        .setSpDiskVids(exportSourceRequest.getSpDiskVids());
    }

    /**
     * Sends the VM-finished event with a status taken from the VM state. INITIAL is reported as
     * FAILED, and any state outside the four listed throws FeatureNotSupportedException.
     */
    private void processOnFinishVmOperation(
            ExportBackupOperation operation, ExportBackupVmOperation vmOperation) {
        ExportBackupConstants.OPERATION_STATUS status;
        switch (vmOperation.getState()) {
            case STOPPED:
                status = ExportBackupConstants.OPERATION_STATUS.STOPPED;
                break;
            case COMPLETED:
                status = ExportBackupConstants.OPERATION_STATUS.COMPLETED;
                break;
            case INITIAL:
            case FAILED:
                status = ExportBackupConstants.OPERATION_STATUS.FAILED;
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        this.alerter.eventInfo(EventConstants.SOURCE.EXPORT_BACKUP,
                new ExportBackupVmFinishedEvent(
                        operation.getSourceObject(),
                        vmOperation.getBoName(),
                        status,
                        vmOperation.getFailedReason())
        );
    }

    /**
     * Returns null when the backup object no longer resolves.
     */
    protected String getBackupObjectName(ExportSourceRequest request) {
        BackupObject bo = InventoryUtils.get(this.gr, request.getBoVid());
        if (bo == null) {
            return null;
        } else {
            return bo.getName();
        }
    }

    /**
     * The plugin reports progress on a scale 100 times the listener range. The overall value is
     * the sum over all VMs, using each other VM's current progress times 100, divided by VM count
     * times 100. For example, with 2 VMs, this one at 5000 and the other at 30, the total is 8000
     * / 200 = 40 overall and 5000 / 100 = 50 for this VM. Integer division truncates.
     */
    protected ExportProgressListener getExportProgressListener(
            ExportBackupOperation exportBackupOperation, ExportBackupVmOperation exportBackupVmOperation) {
        return new ExportProgressListener() {
            @Override
            public void exportStarted() {
                exportBackupVmOperation.exportStarted();
            }

            public void report(int progress) {
                int totalProgress = 0;
                for (ExportBackupVmOperation vmOperation : exportBackupOperation.getVmOperations()) {
                    if (vmOperation.getUuid().equalsIgnoreCase(exportBackupVmOperation.getUuid())) {
                        totalProgress += progress;
                    } else {
                        totalProgress += vmOperation.getProgressListener().getCurrentProgress() * 100;
                    }
                }
                exportBackupOperation.getProgressListener().report(
                        totalProgress / (exportBackupOperation.getVmOperations().size() * 100)
                );
                exportBackupVmOperation.getProgressListener().report(progress / 100);
            }
        };
    }

    /**
     * A null or empty input gives an empty list. Otherwise there is one DTO per request, in the
     * same order.
     */
    protected List<ExportSourceJsonDto> convertToExportSourceJsonDtos(
            List<ExportSourceRequest> exportSourceRequests) {
        if (exportSourceRequests == null || exportSourceRequests.isEmpty()) {
            return Collections.emptyList();
        }
        List<ExportSourceJsonDto> sources = new ArrayList<>(exportSourceRequests.size());
        exportSourceRequests.forEach(exportSourceDto ->
                sources.add(this.convertToExportSourceJsonDto(exportSourceDto))
        );
        return sources;

    }

    /**
     * Picks the plugin type from the source's hypervisor type, with NONE mapping to UNIVERSAL, and
     * creates a new plugin instance on each call. Any other type throws
     * FeatureNotSupportedException before a plugin is created.
     */
    protected ExportBackupService getPluginExportBackupService(CommonExportRequest exportRequest)
            throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        PluginConstants.PLUGIN_TYPE type;
        switch (exportRequest.getExportSource().getBackupHvType()) {
            case VMWARE:
                type = PluginConstants.PLUGIN_TYPE.VMWARE;
                break;
            case AWS:
                type = PluginConstants.PLUGIN_TYPE.AWS;
                break;
            case HYPERV:
                type = PluginConstants.PLUGIN_TYPE.HYPERV;
                break;
            case NONE:
                type = PluginConstants.PLUGIN_TYPE.UNIVERSAL;
                break;
            case PHYSICAL:
                type = PluginConstants.PLUGIN_TYPE.PHYSICAL;
                break;
            case NUTANIX:
                type = PluginConstants.PLUGIN_TYPE.NUTANIX;
                break;
            case OFFICE365:
                type = PluginConstants.PLUGIN_TYPE.OFFICE365;
                break;
            case VCLOUD:
                type = PluginConstants.PLUGIN_TYPE.VCLOUD;
                break;
            case NAS:
                type = PluginConstants.PLUGIN_TYPE.NAS;
                break;
            case PROXMOX:
                type = PluginConstants.PLUGIN_TYPE.PROXMOX;
                break;
            default:
                throw new FeatureNotSupportedException(
                        "unknown hypervisor type " + exportRequest.getExportSource().getBackupHvType());
        }
        UniversalPlugin plugin =
                this.pluginService.createPluginInstance(type, pluginLogService);
        return plugin.getExportBackupService();
    }

    /**
     * A 0 to 100 listener with no callback, so reports only update its own value.
     */
    protected ProgressListener getProgressListener() {
        return ProgressListener.create(0, 100, null);
    }

    /**
     * Sends the VM-started event as soon as the listener is created. Each later progress report
     * updates that event's progress under the system account's tenant. Event-service errors are
     * logged and never reach the exporter.
     */
    protected ProgressListener getVmOperationProgressListener(String sourceObject, String boName) {
        Event event = this.alerter.eventInfo(
                EventConstants.SOURCE.EXPORT_BACKUP,
                new ExportBackupVmStartedEvent(sourceObject, boName));
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return ProgressListener.create(0, 100, progress -> {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    try {
                        AbstractExportBackupOperation.this.alerter.updateProgressAndDescription(event, progress, null);
                    } catch (EventServiceException e) {
                        AbstractExportBackupOperation.this.alerter.error(e);
                    }
                    return null;
                }
            }.runAsSystemNoException(accountInfo.getTenantIdentifier());
        });
    }

    /**
     * Called only after load is granted. Each returned sub-operation must carry a plugin request
     * and a progress listener, because runExports and the cancel callback use both.
     */
    protected abstract List<ExportBackupVmOperation> createExportBackupVmOperations(
            ExportBackupOperation operation, ExportToFolderRequest request)
            throws ExportBackupServiceException;

    /**
     * Runs in a task thread and should return only when the export is done. Any Throwable marks
     * this VM as failed.
     */
    protected abstract void runExport(CommonExportRequest exportRequest)
            throws PluginServiceException, GenericException;

    /**
     * Called from runOperation when stopped before the exports start, and once from the last VM
     * task when the operation was stopped.
     */
    protected abstract void processOnStopOperation(ExportBackupOperation operation);

    protected abstract void processOnCompleteOperation(ExportBackupOperation operation);

    /**
     * Can be called from runOperation on a load timeout or an error, and once from the last VM
     * task when some export did not succeed.
     */
    protected abstract void processOnFailOperation(ExportBackupOperation operation);

    /**
     * Gives the text stored on a single failed VM sub-operation.
     */
    protected abstract String getFailReason(Throwable t, Request request, boolean isLinux);

    /**
     * Gives the shared reason stored once, for the first error that ExportBackupUtils classes as
     * common.
     */
    protected abstract String getCommonFailedReason(Throwable t, Request request, boolean isLinux);

    /**
     * Rejects the export when the savepoints span more than one actual repository id. A single
     * distinct id, or an empty list, passes.
     */
    private void validateSavepointForFederatedRepository(List<String> savepointVidList) throws ExportBackupServiceException {
        List<Savepoint> exportSavepointList = InventoryUtils.get(gr, savepointVidList);
        if (exportSavepointList.stream().map(Savepoint::getActualRepositoryId).distinct().count() > 1) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.operation.not.supported.multiple.repository"));
        }
    }

}
