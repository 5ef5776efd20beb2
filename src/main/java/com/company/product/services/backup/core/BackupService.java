package com.company.product.services.backup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.CollectSupportInformationForBackupRepositoriesResponse;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesRequest;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.call.UploadSelfBackupRequest;
import com.company.product.services.backup.core.dto.BackupRepositoryInfo;
import com.company.product.services.backup.core.event.EventError154;
import com.company.product.services.backup.core.event.EventError266;
import com.company.product.services.backup.core.event.EventError290;
import com.company.product.services.backup.core.event.EventError340;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operation.AccountBackupObjectOperation;
import com.company.product.services.backup.core.operation.AccountBackupSavepointOperation;
import com.company.product.services.backup.core.operation.AttachRepositoryOperation;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectOperation;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.core.operation.DetachRepositoryOperation;
import com.company.product.services.backup.core.operation.DiscoverAllRepositoriesOperation;
import com.company.product.services.backup.core.operation.DiscoverRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageBackupLockingOperation;
import com.company.product.services.backup.core.operation.ManageFederatedRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageRepositoryOperation;
import com.company.product.services.backup.core.operation.ManageSavepointOperation;
import com.company.product.services.backup.core.operation.ReloadRepositorySchedulesOperation;
import com.company.product.services.backup.core.operation.RemoveBackupObjectOperation;
import com.company.product.services.backup.core.operation.RemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.core.operation.RemoveRepositoryOperation;
import com.company.product.services.backup.core.operation.RunBackupObjectVerificationOperation;
import com.company.product.services.backup.core.operation.RunFederatedRepositoryMigrationOperation;
import com.company.product.services.backup.core.operation.RunRepairBackupObjectOperation;
import com.company.product.services.backup.core.operation.RunRepairRepositoryOperation;
import com.company.product.services.backup.core.operation.RunRepositoryMaintenanceOperation;
import com.company.product.services.backup.core.operation.RunSpaceReclaimRepairOperation;
import com.company.product.services.backup.core.operation.SetImmutableSavepointOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.discovery.call.UploadSelfBackupResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.dto.BackupObjectFields1;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.GetAvailableRepositoriesRequest;
import com.company.product.services.backup.repository.call.GetAvailableRepositoryCountRequest;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are all injected collaborators or constants, so the class keeps no
 * per-call state of its own; anything that must outlive a call, such as the attach retry count, is
 * written to the entities through the generic resolver.
 */
@Service
public class BackupService {

    /**
     * The qualified alerter used for every info message, error log and alarm raised in this class.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Source of repository queries: repositories detached by maintenance, those assigned to or
     * referenced by a transporter host, availability counts, storage statistics and federated
     * members.
     */
    @Autowired
    private BackupRepositoryService repositoryService;

    /**
     * Talks to the repositories themselves: destroying them, uploading and downloading self-backup
     * files and refreshing a backup object.
     */
    @Autowired
    private BackupDiscoveryService backupDiscoveryService;

    /**
     * Queue used by enqueue; closures given to it run later, on the executor's threads rather than
     * the caller's.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Generic entity access used throughout for loads, saves and reattach; after a removal the
     * code treats a null result of reattach as the entity no longer existing.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Consulted before automatic reattach and maintenance restarts so that a repository already
     * locked by other work is left alone; also releases the locks in a LockContainer.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private DiscoverRepositoryOperation discoverRepositoryOperation;


    @Autowired
    private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;

    @Autowired
    private AttachRepositoryOperation attachRepositoryOperation;

    @Autowired
    private DetachRepositoryOperation detachRepositoryOperation;

    @Autowired
    private RemoveRepositoryOperation removeRepositoryOperation;

    @Autowired
    private ManageRepositoryOperation manageRepositoryOperation;

    @Autowired
    private ManageFederatedRepositoryOperation manageFederatedRepositoryOperation;

    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

    @Autowired
    private AccountBackupObjectOperation accountBackupObjectOperation;

    @Autowired
    private AccountBackupSavepointOperation accountBackupSavepointOperation;

    @Autowired
    private RemoveBackupObjectOperation removeBackupObjectOperation;

    @Autowired
    private RemoveBackupObjectSavepointOperation removeBackupObjectSavepointOperation;

    @Autowired
    private DiscoverAllRepositoriesOperation discoverAllRepositoriesOperation;

    @Autowired
    private ManageBackupLockingOperation manageBackupLockingOperation;

    @Autowired
    private BulkRemoveBackupObjectOperation bulkRemoveBackupObjectOperation;

    @Autowired
    private BulkRemoveBackupObjectSavepointOperation bulkRemoveBackupObjectSavepointOperation;

    @Autowired
    private RunBackupObjectVerificationOperation runBackupObjectVerificationOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private ManageSavepointOperation manageSavepointOperation;

    @Autowired
    private SetImmutableSavepointOperation setImmutableSavepointOperation;

    @Autowired
    private RunRepairRepositoryOperation runRepairRepositoryOperation;

    @Autowired
    private RunRepairBackupObjectOperation runRepairBackupObjectOperation;

    @Autowired
    private RunSpaceReclaimRepairOperation runSpaceReclaimRepairOperation;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Autowired
    private RunFederatedRepositoryMigrationOperation runFederatedRepositoryMigrationOperation;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private IctService ictService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    public static enum REPO_ACTION {
        ATTACH,
        DETACH,
        SELF_HEAL,
        SPACE_RECLAIM,
        VERIFICATION
    }

    /**
     * Upper bound on automatic reattach attempts per repository in
     * attachRepositoriesDetachedForMaintenance. The count is stored in the repository's state
     * info, so it carries over from one call to the next instead of resetting with each pass.
     */
    public static final int MAXIMUM_ATTACH_RETRY_COUNT = 5;


    /**
     * Returns true as soon as one repository has neither a create nor an import pending. An empty
     * repository table, or one where every repository is still pending, gives false. It applies
     * the same predicate as getAllRepositories but stops at the first match.
     */
    public boolean isConfigured() {
        List<BackupRepository> allRepositories = gr.getAll(BackupRepository.class);
        for(BackupRepository br : allRepositories) {
            if(!br.getStateInfo().getChangeStatus().createIsPending() && !br.getStateInfo().getChangeStatus().importIsPending()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike most methods here, create, open, update and rollback have no try block, so a
     * BackupServiceException from manageRepositoryOperation reaches the caller unchanged, and any
     * unchecked exception is not wrapped.
     */
    public BackupRepository create(CreateBackupRepositoryRequest request) throws BackupServiceException {
        return manageRepositoryOperation.create(request);
    }


    public BackupRepository open(OpenBackupRepositoryRequest request) throws BackupServiceException {
        return manageRepositoryOperation.open(request);
    }


    public BackupRepository update(UpdateBackupRepositoryRequest request) throws BackupServiceException {
        return manageRepositoryOperation.update(request);
    }


    public void rollback(BackupRepository br) throws BackupServiceException {
        manageRepositoryOperation.rollback(br);
    }


    /**
     * Three canRemove overloads, chosen by argument type: a repository, a backup object, or a
     * backup object with one of its savepoints. Each asks a different operation bean, and
     * doRemoveBackupObject relies on the backup object form.
     */
    public OperationCheckResponse canRemove(BackupRepository br) throws BackupServiceException {
        return removeRepositoryOperation.canRemove(br);
    }


    public OperationCheckResponse canRemove(BackupObject bo) throws BackupServiceException {
        return removeBackupObjectOperation.canRemove(bo);
    }

    /**
     * Synchronous pass-through; there is no async branch and no wrapping of the operation's
     * exceptions.
     */
    public void updateSavepointInfo(UpdateSavepointInfoRequest request) throws BackupServiceException {
        manageSavepointOperation.updateSavepointInfo(request);
    }


    public OperationCheckResponse canRemove(BackupObject bo, Savepoint sp) throws BackupServiceException {
        return removeBackupObjectSavepointOperation.canRemove(bo, sp);
    }


    /**
     * Template followed by most request methods below. In async mode the call returns once the
     * closure is queued, so a failure inside the operation reaches only request.failure and never
     * the caller; the outer catch then covers just enqueue errors. In sync mode the operation runs
     * inline, any Throwable becomes BackupServiceException, and request.success() is not called.
     */
    public void discover(DiscoverBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                // The first argument is a message key; enqueue resolves it through Lang into the
                // task's display name.
                enqueue("services.backup.repo.task.discovery.name",
                        (factory) -> {
                            try {
                                discoverRepositoryOperation.run(request);
                                // Called only after run returns normally, so the request receives
                                // exactly one of success or failure.
                                request.success();

                            } catch(Throwable t1) {
                                // Catching Throwable here keeps an error from escaping into the
                                // executor thread; the request object is the only place the
                                // outcome is recorded.
                                request.failure(t1);

                            }
                        });

            } else {
                discoverRepositoryOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Same async/sync template as discover, running the all-repositories discovery operation
     * instead.
     */
    public void discoverAll(DiscoverAllBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.discovery.all.name",
                        (factory) -> {
                            try {
                                discoverAllRepositoriesOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                discoverAllRepositoriesOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Removes a repository through removeRepositoryOperation, following the same async/sync
     * template as discover.
     */
    public void remove(RemoveBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.destroy.name",
                        (factory) -> {
                            try {
                                removeRepositoryOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                removeRepositoryOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Detaches a repository through detachRepositoryOperation; async requests report through
     * success or failure on the request.
     */
    public void detach(DetachBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.detach.name",
                        (factory) -> {
                            try {
                                detachRepositoryOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                detachRepositoryOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Caller-facing attach. attachRepositoriesDetachedForMaintenance bypasses this method and
     * calls the operation directly, so system reattach always runs inline.
     */
    public void attach(AttachBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.attach.name",
                        (factory) -> {
                            try {
                                attachRepositoryOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                attachRepositoryOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Repository repair, queued or inline according to request.isAsync().
     */
    public void repairRepository(RepairBackupRepositoryRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.repair.br.name",
                        (factory) -> {
                            try {
                                runRepairRepositoryOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                runRepairRepositoryOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Backup object repair, queued or inline according to request.isAsync().
     */
    public void repairBackupObject(RepairBackupObjectRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.repair.bo.name",
                        (factory) -> {
                            try {
                                runRepairBackupObjectOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                runRepairBackupObjectOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Space reclaim repair; once it completes, handleRepairSpaceReclaimSuccess uses the other two
     * methods of the same operation to revert or drop the saved repository metadata.
     */
    public void repairSpaceReclaim(RepairSpaceReclaimRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.repair.space.reclaim.name",
                        (factory) -> {
                            try {
                                runSpaceReclaimRepairOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                runSpaceReclaimRepairOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Restores the repository metadata saved for space reclaim repair. It is called only from
     * handleRepairSpaceReclaimSuccess when the repair is judged unsuccessful, and it does not wrap
     * exceptions because that caller catches Throwable and logs it.
     */
    private void revertRepositoryMetadata(BackupRepository br) throws BackupServiceException {
        runSpaceReclaimRepairOperation.revertRepositoryMetadata(br);
    }


    /**
     * Counterpart of the revert: discards the saved metadata once a repair has been accepted. Any
     * Throwable is wrapped, and handleRepairSpaceReclaimSuccess catches and logs it so the repair
     * still counts as accepted.
     */
    public void removeRepositoryMetadataBackup(BackupRepository br) throws BackupServiceException {
        try {
            runSpaceReclaimRepairOperation.removeRepositoryMetadataBackup(br);

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Pre-check answered by the maintenance operation; startMaintenance itself does not call it.
     */
    public OperationCheckResponse canStartMaintenance(BackupRepository br) throws BackupServiceException {
        return runRepositoryMaintenanceOperation.canStartMaintenance(br);
    }


    /**
     * Shared entry point for user maintenance and for the system restarts in restartSpaceReclaim,
     * startSelfHealing and the repair success handlers. Those restart callers set async, so they
     * return as soon as the task is queued.
     */
    public void startMaintenance(StartMaintenanceRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.maintenance",
                        (factory) -> {
                            try {
                                runRepositoryMaintenanceOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                runRepositoryMaintenanceOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }

    /**
     * Runs inline and returns the operation's boolean as is; exceptions are not wrapped.
     */
    public boolean interruptSpaceReclaim(InterruptSpaceReclaimRequest request) throws BackupServiceException {
        return runRepositoryMaintenanceOperation.interruptSpaceReclaim(request);
    }

    /**
     * Periodic reattach of repositories detached for maintenance. Each one is skipped if it is
     * locked or its type is not licensed; otherwise its persisted retry count is raised, compared
     * with the limit, saved, and an attach is run inline as a silent system request. The catch
     * sits outside the loop, so an exception from one attach ends the pass and the repositories
     * after it wait for the next call.
     */
    public void attachRepositoriesDetachedForMaintenance() throws BackupServiceException {
        try {
            Collection<BackupRepository> repositories = repositoryService.getDetachedByMaintenance();

            for(BackupRepository repository : repositories) {
                // A locked repository is busy with other work; skipping it here does not use up a
                // retry.
                if(lockService.isLocked(repository)) {
                    continue;
                }

                // A repository whose type the license forbids is skipped before the counter is
                // touched, so licensing alone never exhausts its retries.
                if(!canAttachMaintenanceRepository(repository)) {
                    continue;
                }

                int attachRetryCount = getRepositoryAttachRetryCount(repository);

                // The stored count is incremented before the comparison. A stored 4 becomes 5,
                // which is not greater than 5, so a fifth attempt runs; a stored 5 becomes 6, so
                // only the max-retry message is logged and nothing is saved.
                if(++attachRetryCount > MAXIMUM_ATTACH_RETRY_COUNT) {
                    alerter.l7info(Options.prefixedBy(repository),
                            "services.backup.repo.maintenance.reattach.max.retry",
                            attachRetryCount, MAXIMUM_ATTACH_RETRY_COUNT);
                    continue;
                }

                // The count is saved before the attach runs, so an attempt that throws or fails
                // still counts toward the limit.
                saveRepositoryAttachRetryCount(repository, attachRetryCount);

                alerter.l7info(Options.prefixedBy(repository),
                        "services.backup.repo.maintenance.reattach", attachRetryCount);

                // Built as a system-initiated, silent request with skip-on-lock-fail set, and
                // handed to the operation directly rather than through attach(), so it runs inline
                // whatever the request's async default is.
                AttachBackupRepositoryRequest request = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest().setBr(repository)
                        .setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                        .setSkipOnLockFail(true)
                        .setSilent(true);
                attachRepositoryOperation.run(request);
            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }

    /**
     * Any error while reading the stored count is logged and treated as 0, which gives the
     * repository a first attempt.
     */
    private int getRepositoryAttachRetryCount(BackupRepository repository) {
        try {
            return repository.getStateInfo().getAttachRetryCount();

        } catch(Throwable t) {
            alerter.error(t);
            return 0;
        }
    }

    /**
     * A failed save is only logged. The attach still goes ahead, but the incremented count may not
     * be persisted.
     */
    private void saveRepositoryAttachRetryCount(BackupRepository repository, int attachRetryCount) {
        try {
            repository.getStateInfo().setAttachRetryCount(attachRetryCount);
            gr.save(repository);

        } catch(Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Stops maintenance through the same operation bean that starts it, queued or inline according
     * to request.isAsync().
     */
    public void stopMaintenance(StopMaintenanceRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.stop.maintenance",
                        (factory) -> {
                            try {
                                runRepositoryMaintenanceOperation.stop(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                runRepositoryMaintenanceOperation.stop(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Returns the operation's response only in sync mode.
     */
    public RemoveSavepointsResponse removeBackupObjectSavepoints(RemoveSavepointsRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.sp.destroy.name",
                        (factory) -> {
                            try {
                                removeBackupObjectSavepointOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

                // An async request always yields null here; the outcome reaches only
                // request.success or request.failure.
                return null;

            } else {
                return removeBackupObjectSavepointOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Both the queued and the inline branch go through doRemoveBackupObject, so the child handling
     * and the follow-up run of ICT apply in either mode.
     */
    public void removeBackupObject(RemoveBackupObjectRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.bo.destroy.name",
                        (factory) -> {
                            try {
                                doRemoveBackupObject(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                doRemoveBackupObject(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }

    /**
     * Checks canRemove first; a refusal is only logged at info level and returns without an
     * exception. A backup object with child UUIDs is removed in one bulk operation together with
     * every removable child found in the same repository; otherwise the single-object operation
     * runs. Afterwards, if the object can no longer be reattached, it counts as deleted and ICT
     * runs for its hypervisor type.
     */
    private void doRemoveBackupObject(RemoveBackupObjectRequest request)
            throws BackupObjectServiceException, BackupServiceException {
        BackupObject bo = request.getBo();
        // Read before removal because the entity may be gone afterwards, and the ICT call at the
        // end still needs the value.
        final CommonConstants.HvType hvType = bo.getHvType();
        OperationCheckResponse canRemoveBackup = canRemove(bo);
        if(canRemoveBackup.isCanProceed()) {
            if(!(bo.getChildBackupObjectUuidList().isEmpty())) {

                List<BackupObject> list = new ArrayList<>();
                // The repository is reattached so that the child lookups run against its current
                // persisted state.
                BackupRepository br = gr.reattach(bo.getRepository());

                for(String uuid : bo.getChildBackupObjectUuidList()) {
                    BackupObject childBo = backupObjectService.getBoByUuidAndRepository(uuid, br);
                    // A listed child UUID with no backup object in this repository is skipped
                    // without a message.
                    if(childBo == null) {
                        continue;
                    }

                    OperationCheckResponse canRemoveChildBackup = canRemove(childBo);
                    if(canRemoveChildBackup.isCanProceed()) {
                        list.add(childBo);
                    } else {
                        // A child that may not be removed is logged and left out, but the parent
                        // is still added and removed below.
                        alerter.l7info("common.cannot.remove.backupObject", canRemoveChildBackup.toString());
                    }
                }

                // The parent goes last, after its children. For example, with removable children A
                // and B and a refused child C, the list is [A, B, bo].
                list.add(bo);

                RemoveBulkBackupObjectsRequest serviceRequest = new RemoveBulkBackupObjectsRequest(list);
                bulkRemoveBackupObjectOperation.run(serviceRequest);
            } else {

                removeBackupObjectOperation.run(request);
            }

            // If reattach still finds the object, the removal did not delete it, and ICT is not
            // started.
            bo = gr.reattach(bo);
            if(bo == null) {

                runIctAfterDeleteBackupObjectSavepoint(hvType);
            }
        } else {
            alerter.l7info("common.cannot.remove.backupObject", canRemoveBackup.toString());
        }
    }


    /**
     * Accounts a backup object through its operation. An async request returns null, and
     * uploadSelfBackup reads getBo() from the sync response.
     */
    public AccountBackupObjectResponse accountBackupObject(AccountBackupObjectRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.bo.create.name",
                        (factory) -> {
                            try {
                                accountBackupObjectOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

                return null;

            } else {
                return accountBackupObjectOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Accounts one savepoint of a backup object, with the same null return in async mode as
     * accountBackupObject.
     */
    public AccountBackupObjectSavepointResponse accountBackupObjectSavepoint(AccountBackupObjectSavepointRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.repo.task.sp.create.name",
                        (factory) -> {
                            try {
                                accountBackupSavepointOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

                return null;

            } else {
                return accountBackupSavepointOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * The three lock methods forward owner, exclusivity, thread binding and reason unchanged. The
     * returned container may hold locks that were not all granted, which callers check with
     * areAllGranted, and it should be released through unlockBackupResources.
     */
    public LockContainer lockBackupRepositoryForProcessing(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return manageBackupLockingOperation.lockBackupRepositoryForProcessing(br, owner, exclusive, bindToThread, lockReason);
    }


    public LockContainer lockBackupObjectForProcessing(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return manageBackupLockingOperation.lockBackupObjectForProcessing(bo, owner, exclusive, bindToThread, lockReason);
    }


    public LockContainer lockSavepointForProcessing(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        return manageBackupLockingOperation.lockSavepointForProcessing(sp, bo, owner, exclusive, bindToThread, lockReason);
    }


    /**
     * A null container is a no-op, and unlock errors are only logged, so the method can be called
     * from a finally block without hiding the original exception.
     */
    public void unlockBackupResources(LockContainer locks) {
        if(locks == null) return;

        try {
            lockService.unlock(locks.getLocks());

        } catch(Throwable t) {
            alerter.error(t);
        }

        return;
    }


    /**
     * Repository lookups for a transporter host, with any error wrapped as BackupServiceException.
     */
    public List<BackupRepository> getAssignedRepositories(TransporterHost th) throws BackupServiceException {
        try {
            return repositoryService.getAssignedRepositories(th);

        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }


    public List<BackupRepository> getRepositoriesReferencedBy(TransporterHost th) throws BackupServiceException {
        try {
            return repositoryService.getRepositoriesReferencedBy(th);

        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }


    /**
     * Repositories still being created, as reported by the repository service.
     */
    public List<BackupRepository> getCreatingRepositories() throws BackupServiceException {
        try {
            return repositoryService.getCreatingRepositories();

        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }


    /**
     * Collects the candidate list for bulk removal without removing anything;
     * removeBulkBackupObjects performs the removal.
     */
    public CollectBackupObjectRemoveListResponse collectBackupObjectRemoveList(CollectBackupObjectRemoveListRequest request)
            throws BackupServiceException {
        try {
            return bulkRemoveBackupObjectOperation.collect(request);

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Savepoint counterpart of collectBackupObjectRemoveList; this method only builds the list.
     */
    public CollectSavepointRemoveListResponse collectSavepointRemoveList(CollectSavepointRemoveListRequest request)
            throws BackupServiceException {
        try {
            return bulkRemoveBackupObjectSavepointOperation.collectList(request);

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * The bulk removals always run inline because no isAsync check is made, unlike the
     * single-object removal.
     */
    public void removeBulkBackupObjects(RemoveBulkBackupObjectsRequest request) throws BackupServiceException {
        try {
            bulkRemoveBackupObjectOperation.run(request);

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    public void removeBulkBackupObjectSavepoints(RemoveBulkBackupObjectSavepointsRequest request) throws BackupServiceException {
        try {
            bulkRemoveBackupObjectSavepointOperation.run(request);

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Pre-check for verification; startBackupObjectVerification does not call it itself.
     */
    public OperationCheckResponse canStartBackupObjectVerification(BackupObject bo) throws BackupServiceException {
        return runBackupObjectVerificationOperation.canStartBackupObjectVerification(bo);
    }


    /**
     * Backup object verification, following the same async/sync template as discover.
     */
    public void startBackupObjectVerification(StartBackupObjectVerificationRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.object.task.verification",
                        (factory) -> {
                            try {
                                runBackupObjectVerificationOperation.run(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                runBackupObjectVerificationOperation.run(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Stops a verification run through the same operation bean that starts it.
     */
    public void stopBackupObjectVerification(StopBackupObjectVerificationRequest request) throws BackupServiceException {
        try {
            if(request.isAsync()) {
                enqueue("services.backup.object.task.stop.verification",
                        (factory) -> {
                            try {
                                runBackupObjectVerificationOperation.stop(request);
                                request.success();

                            } catch(Throwable t1) {
                                request.failure(t1);

                            }
                        });

            } else {
                runBackupObjectVerificationOperation.stop(request);

            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);

        }
    }


    /**
     * Package-private hooks that rebuild, or drop by id, the schedules attached to a repository.
     */
    void reloadSchedules(BackupRepository br) {
        reloadRepositorySchedulesOperation.run(br);
    }


    void removeSchedules(Long backupRepositoryId) {
        reloadRepositorySchedulesOperation.removeSchedules(backupRepositoryId);
    }


    /**
     * Works in two passes: it first converts every repository that should be destroyed into its
     * plugin form, then asks discovery to destroy each one. An error on one repository, in either
     * pass, is logged and the loop moves on. A repository whose conversion fails is left out of
     * the destroy pass.
     */
    void removeAllTenantData() {
        List<BackupRepository> repos = gr.getAll(BackupRepository.class);
        List<PluginBackupRepository> pbrs = new ArrayList<>(repos.size());

        for(BackupRepository br : repos) {
            try {
                // When multitenancy mode is on, repositories that MultiTenantUtils reports as
                // assigned are kept and not destroyed.
                if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultiTenantUtils.isAssignedRepository(br) ) {
                    continue;
                }

                pbrs.add(PluginDtoHelperService.toPluginType(gr, br, false));
            } catch(Exception e) {
                alerter.error(e);
            }
        }

        for(PluginBackupRepository pbr : pbrs) {
            try {
                backupDiscoveryService.destroyBackupRepository(pbr);
            } catch(BackupDiscoveryServiceException e) {
                alerter.error(e);
            }
        }
    }


    /**
     * Uploads a self-backup file to an attached repository through discovery. On an OK result it
     * accounts either the whole backup object or only its latest savepoint, and then stores any
     * encryption metadata on the resulting savepoint. A result other than OK or CALL_STOPPED
     * becomes an exception. Every failure, including the detached check, leaves through the outer
     * catch, so the caller always sees BackupServiceException.
     */
    public void uploadSelfBackup(UploadSelfBackupRequest request) throws BackupServiceException {
        try {

            // Reattached so that the attached flag is read from the current persisted state rather
            // than from the caller's copy.
            final BackupRepository br = gr.reattach(request.getBackupRepository());
            if(!br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }

            // A request with no backup object uses the repository's own UUID as the backup UUID; a
            // later upload that passes the object reuses that object's UUID, which the lookup
            // below then finds.
            String backupUuid = request.getBackupObject() == null ? br.getUuid() : request.getBackupObject().getUuid();

            // Fully qualified because the core call package has a request class with the same
            // simple name.
            com.company.product.services.backup.discovery.call.UploadSelfBackupRequest createRequest  = new com.company.product.services.backup.discovery.call.UploadSelfBackupRequest()
                    .setBackupRepository(request.getBackupRepository())
                    .setBackupUuid(backupUuid)
                    .setFile(request.getFile())
                    .setProgressListener(request.getProgressListener())
                    .setMetadata(request.getMetadata());

            UploadSelfBackupResponse response = backupDiscoveryService.uploadSelfBackup(createRequest);

            // Accounting happens only on OK. CALL_STOPPED passes the final check below but
            // accounts nothing.
            if(response.getResult() == REPOSITORY_RESULT.OK) {

                // Account the backup object and savepoint metadata of the uploaded backup

                if(response.getBackupObject() != null) {
                    AccountBackupObjectRequest accountBackupObjectRequest = new AccountBackupObjectRequest()
                            .setBackup(response.getBackupObject())
                            .setBr(request.getBackupRepository());


                    Savepoint targetSavepoint = null;

                    // Looked up by UUID with no restriction. If nothing is found, the whole object
                    // is accounted and its last savepoint becomes the encryption target; if it
                    // exists, only the newest reported savepoint is added.
                    BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, "uuid", backupUuid);
                    if(bo == null) {
                        AccountBackupObjectResponse accountBackupObjectResponse = accountBackupObject(accountBackupObjectRequest);
                        bo = accountBackupObjectResponse.getBo();
                        targetSavepoint = accountBackupObjectResponse.getBo().getLastSavepoint();
                    } else {
                        // Account latest savepoint
                        List<? extends AbstractPluginSavepoint> savepoints = response.getBackupObject().getSavepoints();
                        // The last element of the reported list is taken as the newest savepoint;
                        // an empty list throws here, and the outer catch wraps it.
                        AbstractPluginSavepoint latestSavepoint = savepoints.get(savepoints.size() - 1);
                        AccountBackupObjectSavepointRequest accountBackupObjectSavepointRequest = new AccountBackupObjectSavepointRequest()
                                .setBo(bo)
                                .setSp(latestSavepoint)
                                .setActualTargetStorage(request.getBackupRepository());

                        AccountBackupObjectSavepointResponse accountBackupObjectSavepointResponse = this.accountBackupObjectSavepoint(accountBackupObjectSavepointRequest);
                        // If accounting returns no savepoint, the target stays null and the
                        // encryption step below is skipped.
                        if (null != accountBackupObjectSavepointResponse.getSp()) {
                            targetSavepoint = accountBackupObjectSavepointResponse.getSp();
                        }
                    }

                    // do we have savepoint encryption data? if so this is the target
                    // override it in database or save it if we do not have it yet
                    BackupEncryptionInfo backupEncryptionInfo = request.getMetadata().getBackupEncryptionInfo();
                    // Encryption info counts only when it carries a hash; salt and IV are not
                    // checked here.
                    boolean isValidEncryptionInfo = backupEncryptionInfo != null && backupEncryptionInfo.getHash() != null;
                    if (isValidEncryptionInfo && targetSavepoint != null) {
                        // Links the savepoint to its backup object by id before the encryption
                        // data is saved. downloadSelfBackup later follows the same id to find the
                        // object.
                        targetSavepoint.setBackupObjectSavepointId(bo.getId());

                        savepointEncryptionOptionsService.saveEncryptionInfoSelfBackup(
                                targetSavepoint,
                                backupEncryptionInfo.getSalt(),
                                backupEncryptionInfo.getIv(),
                                backupEncryptionInfo.getHash(),
                                request.getProtectionPasswordId());
                        // Reads the stored state back so that the info message reports both the
                        // encryption state and the password state by name.
                        CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService.getSavepointEncryptionState(targetSavepoint);
                        Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
                        alerter.l7info("services.backup.bos.create.succeeded.with.encryption.detail", targetSavepoint.getName(), targetSavepoint.getUuid(), spEncryptionState.getOne().name(), spEncryptionState.getTwo().name());
                    }
                }
            }

            // Checked after accounting, so a failing result has already skipped the OK block. The
            // message is the result's string form, and the outer catch wraps it once more.
            if(!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED)) {
                throw new BackupServiceException(String.valueOf(response.getResult()));
            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    public List<BackupRepository> getRepositoriesByTenant(Tenant tenant) throws BackupServiceException {
        try{
            // Looks repositories up by the tenant attribute, with no restriction applied.
            return gr.getMultipleByAttribute(BackupRepository.class, null, "tenant", tenant);

        } catch(Throwable t){
            throw new BackupServiceException(t);
        }

    }

    /**
     * With a valid tenant id, returns ids of repositories assigned to some tenant other than that
     * one; with an id that is not valid, returns ids of every tenant-assigned repository. No match
     * gives a new empty list.
     */
    public List<Long> getOtherTenantAssignedRepositoryIds(Long tenantId) throws BackupServiceException {
        try{
            ArrayList<FilterCriterion> criteria = new ArrayList<>();
            criteria.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NOT_NULL));
            if (ValidationUtils.isValidId(tenantId)) {
                Tenant tenant = gr.get(Tenant.class, tenantId);
                criteria.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.NEQ, tenant));
            }
            List<BackupRepository> list = gr.getList(BackupRepository.class, Filter.create(criteria)).getList();
            return CollectionUtils.isNotNullAndNotEmpty(list) ?
                    list.stream().map(BackupRepository::getId).collect(Collectors.toList()) : Lists.newArrayList();

        } catch(Throwable t){
            throw new BackupServiceException(t);
        }

    }

    /**
     * Finds the backup object through the savepoint's backupObjectSavepointId, the same link set
     * during upload, checks that its repository is attached, and downloads the savepoint's file to
     * the target through discovery with no progress listener. Results other than OK or
     * CALL_STOPPED become an exception.
     */
    public void downloadSelfBackup(DownloadSelfBackupRequest request) throws BackupServiceException {
        try {
            Savepoint sp = gr.reattach(request.getSavepoint());
            BackupObject bo = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());

            final BackupRepository br = gr.reattach(bo.getRepository());
            if(!br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }

            com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest downloadRequest  = new com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest()
                    .setBackupRepository(br)
                    .setBackupUuid(bo.getUuid())
                    .setSavepointUuid(sp.getUuid())
                    .setTargetFile(request.getTargetFile())
                    .setProgressListener(null);

            RepositoryCallResponse response = backupDiscoveryService.downloadSelfBackupFile(downloadRequest);

            // CALL_STOPPED is treated as a non-error, just as in uploadSelfBackup.
            if(!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED)) {
                throw new BackupServiceException(String.valueOf(response.getResult()));
            }

        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }


    /**
     * Self-backup queries delegated to the backup object service; only the count wraps its checked
     * exception.
     */
    public List<BackupObject> getSelfBackupObject(BackupRepository backupRepository) {
        return backupObjectService.getSelfBackupObject(backupRepository);
    }

    public boolean hasSelfBackupObject(BackupRepository br) {
        return backupObjectService.hasSelfBackupObject(br);
    }

    public long getSelfBackupCount() throws BackupServiceException {
        try {
            return backupObjectService.getSelfBackupCount();
        } catch (BackupObjectServiceException e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Runs queued work as the current user when one is present, otherwise as the system account;
     * queue takes the closure and the method returns without waiting for it.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        BasicAccountInfo accountInfo = BasicAccountInfo.createCurrent();

        if(!accountInfo.hasUser()) {
            accountInfo = BasicAccountInfo.createSystem();

        }

        taskExecutorService.queue(Lang.get(taskNameKey), accountInfo, closure);
    }


    /**
     * Decides what to restart for one repository. An interrupted space reclaim takes precedence
     * and is restarted. Otherwise, an inconsistent repository whose maintenance was not
     * interrupted gets self-healing, but only if self-heal is desired. A locked or missing
     * repository is left alone, and any error is logged rather than thrown.
     */
    void checkAndRestartMaintenance(Long id) {
        try {
            if(lockService.isLocked(ResourceConstants.TYPE.BACKUP_REPOSITORY, id)) {
                return;
            }

            BackupRepository br = gr.get(BackupRepository.class, id);
            if(br == null) {
                return;
            }

            if(br.getStateInfo().getSpaceReclaimInterrupted()) {
                // an interrupted space reclaim is restarted right away
                restartSpaceReclaim(br);

            } else if(!br.getStateInfo().getConsistent() && !br.getStateInfo().getMaintenanceInterrupted()) {
                if(br.getMaintenanceInfo().getSelfHealDesired()) {
                    startSelfHealing(br);
                }
            }

        } catch(Exception e) {
            alerter.error(e);
        }
    }

    private void restartSpaceReclaim(BackupRepository repository) {
        try {
            // Carries the stored interrupt flag into the new request, so the restarted reclaim
            // keeps the setting it had before.
            Boolean interruptSpaceReclaim = repository.getStateInfo().getInterruptSpaceReclaim();
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(repository)
                    .setSpaceReclaim(true)
                    .setInterruptSpaceReclaim(interruptSpaceReclaim)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);

            // Queued through startMaintenance because async is set, so the restarted message below
            // is logged when the task is queued, not when it finishes.
            startMaintenance(request);

            alerter.l7info("services.backup.repo.maintenance.restarted", repository.getName());

        } catch(BackupServiceException e) {
            alerter.error(e);
        }
    }


    /**
     * Queues system-initiated self-healing; a failure to queue is logged and not rethrown.
     */
    void startSelfHealing(BackupRepository repository) {
        try {
            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(repository)
                    .setSelfHealing(true)
                    .setAsync(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);

            startMaintenance(request);

            alerter.l7info("services.backup.repo.self.healing.started", repository.getName());

        } catch(BackupServiceException e) {
            alerter.error(e);
        }
    }


    /**
     * Method collect backup repositories data from database for support information files
     *
     * @return {@see com.company.product.services.backup.core.call.CollectSupportInformationForBackupRepositoriesResponse},
     * which contains list of {@see com.company.product.services.backup.core.dto.BackupRepositoryInfo}
     * @throws BackupServiceException backup and discovery common exception
     */
    public CollectSupportInformationForBackupRepositoriesResponse collectSupportInformationForBackupRepositories ()
            throws BackupServiceException
    {
        try {
            // Sorted by name, and only capacity, free space, type and data storage type are copied
            // into each info entry.
            List<BackupRepository> repositories = gr.getAllSortedByName(BackupRepository.class);

            List<BackupRepositoryInfo> repositoryInfoList = new ArrayList<> ();
            for (BackupRepository backupRepository : repositories) {
                BackupRepositoryInfo backupRepositoryInfo = new BackupRepositoryInfo()
                        .setCapacity(backupRepository.getCapacity())
                        .setFree(backupRepository.getFreeSpace())
                        .setType(backupRepository.getType())
                        .setDataStorageType(backupRepository.getDataStorageType());

                repositoryInfoList.add(backupRepositoryInfo);
            }

            return new CollectSupportInformationForBackupRepositoriesResponse(repositoryInfoList);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * Excludes repositories whose create or import is still pending, the same test isConfigured
     * uses.
     */
    public List<BackupRepository> getAllRepositories() throws BackupServiceException {
        try {
            List<BackupRepository> allRepositories = gr.getAll(BackupRepository.class);
            return allRepositories.stream()
                    .filter(br -> !br.getStateInfo().getChangeStatus().createIsPending()
                            && !br.getStateInfo().getChangeStatus().importIsPending())
                    .collect(Collectors.toList());

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * The repository statistics and availability methods below are plain pass-throughs that only
     * wrap the delegate's errors.
     */
    public List<BackupRepository> getAvailableRepositories(GetAvailableRepositoriesRequest request) throws BackupServiceException {
        try {
            return repositoryService.getAvailableRepositories(request);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    public int getAvailableRepositoryCount(GetAvailableRepositoryCountRequest request) throws BackupServiceException {
        try {
            return repositoryService.getAvailableRepositoryCount(request);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    public void getAvailableRepositories(IteratorCallback<BackupRepository> callback) throws BackupServiceException {
        try {
            repositoryService.getAvailableRepositories(callback);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    public GetRepositoryStatusStatisticResponse getRepositoryStatus() throws BackupServiceException {
        try {
            return repositoryService.getRepositoryStatus();

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    public GetStorageStatisticResponse getSumStorageValues() throws BackupServiceException {
        try {
            return repositoryService.getSumStorageValues();

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * Streams a repository's backup objects to the callback, with errors wrapped.
     */
    public void getByRepository(BackupRepository backupRepository, IteratorCallback<BackupObject> callback) throws BackupServiceException {
        try {
            backupObjectService.getByRepository(backupRepository, callback);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * Streams a backup object's savepoints to the callback, with errors wrapped.
     */
    public void getByBackupObject(BackupObject backupObject, IteratorCallback<Savepoint> callback) throws BackupServiceException {
        try {
            backupObjectService.getSavepoints(backupObject, callback);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * An unknown id leaves the database unchanged and raises no error.
     */
    public void updateLastViewed(Long id) throws BackupServiceException {
        try {
            BackupRepository backupRepository = gr.get(BackupRepository.class, id);
            if (backupRepository != null) {
                backupRepository.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(backupRepository);
            }

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * Delegates the job name and UUID refresh for the given backup object to the backup object
     * service.
     */
    public void updateJobNameAndJobUuid(BackupObject bo) throws BackupServiceException {
        try {
            backupObjectService.updateJobNameAndJobUuid(bo);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * Finds repositories by tenant UUID through the tenant alias. If the tenant is enabled and
     * some are found, their inventory VIDs are collected, and under runAsSystem for that tenant
     * the repositories whose masterTenantVid is one of them are summed. If the tenant is not
     * enabled, the found repositories are summed directly. If none are found, both totals are
     * zero.
     */
    public CollectTenantUsageBackupRepositoriesResponse collectTenantUsageStatistic(CollectTenantUsageBackupRepositoriesRequest request) throws BackupServiceException {
        try {
            List<BackupRepository> brs = gr.getMultipleByAttribute(BackupRepository.class, Restriction.withAlias(
                        "tenant"
                    ), "tenant.uuid", request.getTenantUuid()
                );
            if(request.isTenantEnabled() && CollectionUtils.isNotNullAndNotEmpty(brs)) {
                List<String> brVids = brs.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
                return new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, brVids));
                        // This list shadows the outer one and holds the repositories referring to
                        // the master VIDs, not the tenant's own.
                        List<BackupRepository> brs = gr.getList(BackupRepository.class, filter).getList();
                        return (T) extractUsageInfo(brs);
                    }
                }.runAsSystem(request.getTenantUuid());
            } else if(CollectionUtils.isNotNullAndNotEmpty(brs)) {
                return extractUsageInfo(brs);
            } else {
                return new CollectTenantUsageBackupRepositoriesResponse(BigInteger.valueOf(0), BigInteger.valueOf(0));
            }

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }

    /**
     * Sums the repositories that the repository service selects for storage statistics, with no
     * tenant filter applied here.
     */
    public CollectTenantUsageBackupRepositoriesResponse collectRemoteTenantUsageStatistic() throws BackupServiceException {
        try {

            List<BackupRepository> brs = repositoryService.getBackupRepositoryListForStorageStatistic();
            return extractUsageInfo(brs);

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    public void setImmutableSavepointObject(SetImmutableSavepointRequest request) throws BackupServiceException {
        try {
            setImmutableSavepointOperation.run(request);

        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }


    /**
     * Resets the repository status to NONE, saving the state info entity itself, and then raises a
     * non-transient EventError266 alarm for it.
     */
    public void handleCorruptedRepairRepositoryAction(BackupRepository br) throws BackupServiceException {
        try {
            BackupRepository backupRepository = gr.reattach(br);

            StateInfo stateInfo = backupRepository.getStateInfo();
            stateInfo.setStatus(StateInfo.STATUS.NONE);

            gr.save(stateInfo);

            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError266(br).setTransient(false));

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * Resets the backup object's progress to 0 and its status to NONE, then raises a non-transient
     * EventError290 alarm that names both the repository and the object.
     */
    public void handleCorruptedRepairBackupObjectAction(BackupObject bo) throws BackupServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            final BackupRepository br = gr.reattach(backupObject.getRepository());

            BackupObjectStateInfo stateInfo = backupObject.getStateInfo();
            stateInfo.setProgress(0);
            stateInfo.setStatus(BackupObjectStateInfo.STATUS.NONE);

            gr.save(stateInfo);

            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError290(br, bo).setTransient(false));

        } catch(Throwable e) {
            throw new BackupServiceException(e);

        }
    }


    /**
     * After a successful repository repair, queues exactly one follow-up, verification when
     * requested and self-healing otherwise, as a user-initiated request. Any error is logged and
     * not thrown.
     */
    public void handleRepairRepositorySuccess(BackupRepository br,  boolean isVerifyBackupObject) {
        try {
            br = gr.reattach(br);

            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(!isVerifyBackupObject)
                    .setSpaceReclaim(false)
                    .setVerifyBackups(isVerifyBackupObject)
                    .setInterruptSpaceReclaim(false)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);

            startMaintenance(request);

        } catch(Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * After a space reclaim repair, the corrupted savepoint count is compared before and after a
     * follow-up maintenance run. If corruption did not grow and the run succeeded, the saved
     * metadata is dropped and EventError154 alarms are cleared. If the count grew, or the run
     * failed, or any error occurs, the metadata is reverted and EventError340 is raised.
     */
    public void handleRepairSpaceReclaimSuccess(BackupRepository br, boolean isVerifyBackupObject) {
        boolean shouldRevertMetadata;

        try {
            // A null baseline means none has been recorded yet; it is captured once and kept
            // across later calls until it is cleared below.
            if(br.getStats().getCorruptedSavepointCountBeforeSpaceReclaimRepair() == null) {
                final RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(br);
                br = repositoryService.updateCorruptedSavepointCountBeforeSpaceReclaimRepair(br, (long) initiallyCorruptedInfo.getTotalCorruptedSavepoint());
            }

            StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
                    .setBr(br)
                    .setSelfHealing(!isVerifyBackupObject)
                    .setSpaceReclaim(false)
                    .setVerifyBackups(isVerifyBackupObject)
                    .setInterruptSpaceReclaim(false)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            // This request does not set async explicitly, and the outcome is read right after the
            // call from the repository's last maintenance execution.
            startMaintenance(request);

            MaintenanceExecution lastExecution = repositoryMaintenanceExecutionService.getLastExecution(br);
            // Example: with a baseline of 3 corrupted savepoints, a count of 5 now gives 3 < 5, so
            // the metadata is reverted; a count of 3 or less keeps it and removes the saved
            // backup.
            if(lastExecution.getState().equals(MaintenanceExecution.STATE.SUCCEEDED)) {
                RepositoryCorruptedInfo corruptedInfo = backupObjectService.getCorruptedInfo(br);
                shouldRevertMetadata = br.getStats().getCorruptedSavepointCountBeforeSpaceReclaimRepair() < corruptedInfo.getTotalCorruptedSavepoint();
                if(!shouldRevertMetadata) {
                    try {
                        removeRepositoryMetadataBackup(br);

                    } catch(Throwable t1) {
                        alerter.error(t1);
                    }
                    alerter.clearAlarmsForItem(br, EventError154.class);
                }

                // The baseline is cleared only after a succeeded run. When the run did not
                // succeed, the old baseline stays for the next repair.
                repositoryService.updateCorruptedSavepointCountBeforeSpaceReclaimRepair(br, null);

            } else {
                alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.space.reclaim.repair.verification.unsuccessful", lastExecution.getState());
                shouldRevertMetadata = true;
            }

        } catch(Throwable t) {
            alerter.error(t);
            // Any failure in the steps above counts as unsuccessful and leads to a revert.
            shouldRevertMetadata = true;
        }

        // Reverting is itself guarded, so the EventError340 alarm is raised even if the revert
        // throws.
        if(shouldRevertMetadata) {
            try {
                revertRepositoryMetadata(br);

            } catch(Throwable t1) {
                alerter.error(t1);
            }

            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError340(br, brandingResolver));
        }
    }

    /**
     * Takes an exclusive, thread-bound lock on the backup object and refreshes it through
     * discovery. If not every lock is granted, the input object is returned unchanged after an
     * info message. Failures are logged as errors and wrapped, and the finally block releases
     * whatever was obtained.
     */
    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo) throws BackupServiceException {
        LockContainer lock = null;
        try {
            alerter.l7info("services.backup.object.refresh.start", bo.getName(), br.getName());
            LockOwner lockOwner = LockOwner.create(Lang.get("services.backup.repo.lock.bo.refresh"));
            lock = lockBackupObjectForProcessing(bo, lockOwner, true, true, LockingConstants.LOCK_REASON.REFRESH_BACKUP_OBJECT);

            if(!lock.areAllGranted()) {
                alerter.l7info("services.backup.object.refresh.cannot.lock", bo.getName(), br.getName());
                return bo;
            }

            return backupDiscoveryService.refreshBackupObject(br, bo);

        } catch(Throwable t) {
            alerter.l7error("services.backup.object.refresh.failed", bo.getName(), br.getName());
            throw new BackupServiceException(t);

        } finally {
            // The lock is still null when the lock call itself threw, and then there is nothing to
            // release.
            if(lock != null) {
                unlockBackupResources(lock);
            }
        }
    }

    /**
     * Delegates to the repository operation, which picks the error alarm for this repository
     * result and job state.
     */
    public AbstractEvent getErrorAlarmRelatedToImmutableLockRepository(BackupRepository br, REPOSITORY_RESULT repositoryResult, boolean isJobRunning) {
        return manageRepositoryOperation.getErrorAlarmRelatedToImmutableLockRepository(br, repositoryResult, isJobRunning);
    }

    /**
     * Reads a boolean setting, which defaults to false when it is not set.
     */
    public boolean canRemoveBackupObjectsUsedByJob() {
        return settingsService.getBooleanValue("system.repository.remove.backups.recoverypoints", false);
    }

    /**
     * Runs ICT synchronously on every job with the savepoint-removal reason, but only when the
     * setting above is on; ICT errors are logged, not thrown.
     */
    public void runIctAfterDeleteBackupObjectSavepoint(CommonConstants.HvType hvType) {
        try {
            if (canRemoveBackupObjectsUsedByJob()) {
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_BACKUP_OBJECT_SAVEPOINT_REMOVE, hvType));
            }
        } catch (IctServiceException e) {
            alerter.error(e);
        }
    }


    /**
     * Sums two totals over the list. Federated members and new repositories are skipped. A
     * repository with capacity adds its free space to the first total, and every counted
     * repository adds its allocated value to the second. Example: A has capacity, free 100 and
     * allocated 40; B has no capacity, free 50 and allocated 10; the result is (100, 50).
     */
    public CollectTenantUsageBackupRepositoriesResponse extractUsageInfo(List<BackupRepository> brs) {
        BigInteger allocatedBackupStorage = BigInteger.valueOf(0);
        BigInteger usedBackupStorage = BigInteger.valueOf(0);
        for(BackupRepository br : brs) {
            // federated repository members and new repositories are skipped
            if (br.isFederatedRepositoryMember()) {
                continue;
            }

            if (br.isNew()) {
                continue;
            }

            BackupRepositoryStats stats = br.getStats();
            // Missing stats, or a null field, count as zero instead of failing the sum.
            BigInteger freeSpace = (stats != null && stats.getFreeSpace() != null) ? BigInteger.valueOf(stats.getFreeSpace()) : BigInteger.valueOf(0);
            BigInteger allocated = (stats != null && stats.getAllocated() != null) ? BigInteger.valueOf(stats.getAllocated()) : BigInteger.valueOf(0);
            if(br.hasCapacity()) {
                allocatedBackupStorage = allocatedBackupStorage.add(freeSpace);
            }
            usedBackupStorage = usedBackupStorage.add(allocated);
        }
        return new CollectTenantUsageBackupRepositoriesResponse(allocatedBackupStorage, usedBackupStorage);
    }


    /**
     * Delegates the count of VM types for the given VIDs to the backup object service.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        return backupObjectService.countVmTypes(vidList);
    }

    /**
     * Maps each repository type to the license property that allows it; LOCAL and SAAS share the
     * local property. Any type not listed returns false, so such repositories are never reattached
     * automatically.
     */
    private boolean canAttachMaintenanceRepository(BackupRepository repository) {
        switch(repository.getType()) {
            case SHARE:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_CIFS, true);

            case LOCAL:
            case SAAS:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL, true);

            case NFS_SHARE:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_NFS, true);

            case AMAZON_EBS:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_EBS, true);

            case AMAZON_S3:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AWS_S3, true);

            case WASABI:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_WASABI, true);

            case BACKBLAZE:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_BACKBLAZE, true);

            case S3_COMPATIBLE:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE, true);

            case DEDUPLICATION_APPLIANCE:
                return licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE, true);

            case AZURE_BLOB:
                return  licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_AZURE_BLOB, true);

            default:
                return false;
        }
    }


    /**
     * Delegates the lookup of jobs that depend on the given repository VIDs to the repository
     * operation.
     */
    public OperationCheckResponse getDependentJobs(List<String> repositoryVidList) throws JobServiceException {
        return manageRepositoryOperation.getDependentJobs(repositoryVidList);
    }


    /**
     * Federated repository creation, with no wrapping of the operation's exceptions.
     */
    public BackupRepository createFederatedRepository(CreateFederatedBackupRepositoryRequest request) throws BackupServiceException {
        return manageFederatedRepositoryOperation.create(request);
    }

    /**
     * Lists the members of a federated repository, with errors wrapped.
     */
    public List<BackupRepository> getAllFederatedRepositoryMember(BackupRepository federatedRepository) throws BackupServiceException {
        try {
            return repositoryService.getAllFederatedRepositoryMember(federatedRepository);

        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Locks or unlocks one federated member, recording the reason given.
     */
    public void lockFederatedRepositoryMember(BackupRepository repository, boolean locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON reason) throws BackupServiceException {
        try {
            manageFederatedRepositoryOperation.lockFederatedRepositoryMember(repository, locked, reason);

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Always queued, with no isAsync check, so the call returns before migration starts and
     * results arrive only through the request.
     */
    public void migrateFederatedRepositoryMember(MigrateFederatedRepositoryRequest request) throws BackupServiceException {
        try {
            enqueue("services.backup.repo.task.backup.migration",
                    (factory) -> {
                        try {
                            runFederatedRepositoryMigrationOperation.run(request);
                            request.success();

                        } catch(Throwable t1) {
                            request.failure(t1);

                        }
                    });

        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Also always queued, and reports through success or failure on the request like the migration
     * itself.
     */
    public void stopFederatedRepositoryMemberMigration(StopMigrateFederatedRepositoryRequest request) throws BackupServiceException{
        try {
            enqueue("services.backup.repo.task.maintenance",
                    (factory) -> {
                        try {
                            runFederatedRepositoryMigrationOperation.stop(request);
                            request.success();

                        } catch(Throwable t1) {
                            request.failure(t1);

                        }
                    });

        } catch(Throwable e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * For a federated repository, the result is true if any member's transporter host supports
     * SaaS repositories; otherwise the repository's own host decides. Any error, such as a missing
     * transporter host, is logged and yields false.
     */
    public boolean isTransporterHasSaasCapability(BackupRepository br) {
        try {
            if (br.isFederatedRepository()) {
                List<BackupRepository> members = getAllFederatedRepositoryMember(br);
                return members.stream().anyMatch(m -> m.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport());
            } else {
                return br.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport();
            }
        } catch(Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Passes the repository id through, along with the repository service's checked exception.
     */
    public boolean isIncrementalWithFullBackup(Long backupRepositoryId) throws RepositoryServiceException {
        return repositoryService.isIncrementalWithFullBackup(backupRepositoryId);
    }

    /**
     * Delegates the field lookup for the given backup object VIDs, wrapping any error.
     */
    public List<BackupObjectFields1> getBackupObjectFields1(List<String> boVidList) throws BackupServiceException {
        try {
            return backupObjectService.getBackupObjectFields1(boVidList);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Tries the transporter host's own direct connect type first, then the type of the proxy
     * transporter found in its deployment info. A missing host or a missing proxy gives null, and
     * any error is logged and also gives null.
     */
    public TransporterHost.DIRECT_CONNECT_TYPE getDirectConnectTypeFromRepository(BackupRepository br) {
        try {

            if (br.getTransporterHost() == null) {
                return null;
            }

            TransporterHost.DIRECT_CONNECT_TYPE directConnectType = br.getTransporterHost().getDirectConnectType();
            if (directConnectType != null) {
                return directConnectType;
            }

            TransporterHost proxyTransporter = br.getTransporterHost().getProxyTransporterFromDeploymentInfo(gr);
            return proxyTransporter != null
                    ? proxyTransporter.getDirectConnectType()
                    : null;

        } catch(Throwable t) {
            alerter.error(t);
            return null;
        }
    }
}
