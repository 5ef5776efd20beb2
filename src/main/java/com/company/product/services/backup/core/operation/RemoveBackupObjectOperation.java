/*
 * Removes a backup object from the inventory and, on request, destroys its data in the repository
 * (or in each member of a federated repository). canRemove only checks for blocking dependent
 * jobs. run takes an exclusive lock unless the object is already locked for savepoint deletion,
 * then calls doRemoveBackupObject. After that it may update jobs that used the object. On failure,
 * run reports an event and can record a volatile object before rethrowing; the one exception is a
 * lock failure the request asks to skip, where it returns false. The lock is released in a finally
 * block on every path.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.event.BackupObjectRemoveFailedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.EventError44;
import com.company.product.services.backup.core.event.EventError45;
import com.company.product.services.backup.core.event.EventError76;
import com.company.product.services.backup.core.event.EventError86;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operation that performs the actual removal and destruction of a backup object. <p>
 */
@Component("RemoveBackupObjectOperation")
public class RemoveBackupObjectOperation extends AbstractRepositoryOperation {
    /**
     * Finds the jobs that depend on the object, both to decide whether removal may go ahead and to
     * decide whether jobs must be updated after removal.
     */
    @Autowired
    private JobService jobService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Checks if a backup object can be removed.
     *
     * @param bo Backup object
     * @return Operation status with the check results
     * @throws BackupServiceException In case of unexpected error
     */
    public OperationCheckResponse canRemove(BackupObject bo) throws BackupServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
            // Removal is allowed outright when the backup service permits removing objects used by
            // jobs. Otherwise it needs an empty blocking-job list: for example, one blocking job
            // with the setting off gives false.
            boolean canProceed = backupService.canRemoveBackupObjectsUsedByJob() ? true : response.getBlockingJobs().isEmpty();

            return new OperationCheckResponse(response.getBlockingJobs(), null, canProceed);
        } catch (Throwable t) {
            // Every failure, including Errors, comes back as BackupServiceException.
            throw new BackupServiceException(t);
        }
    }

    /**
     * Removes a backup object from the inventory and, if requested, destroys it in the repository.
     *
     * @param request Operation parameter
     * @return True after a successful run, false otherwise
     * @throws BackupServiceException In case of unexpected error
     */
    public boolean run(RemoveBackupObjectRequest request) throws BackupServiceException {
        // This stays null when no lock is taken, either because the object was already locked for
        // savepoint deletion or because locking threw.
        LockContainer locks = null;
        BackupObject bo = gr.reattach(request.getBo());
        BackupRepository br = gr.reattach(bo.getRepository());
        List<String> vids = new ArrayList<>();
        // The object's vid is collected before removal and later used to find the jobs that
        // depended on it.
        vids.add(InventoryTypeService.toVid(bo));

        try {
            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.bo.remove"));

            LockedStatus lockedStatus = lockService.getLockedStatus(bo);
            // In case the multiple BO removal they save points could have been locked
            // During this we can ignore the lock
            boolean backupObjectWasLockedByDeleteSavepoint = lockedStatus != null && lockedStatus.getLockReasons().contains(
                    LockingConstants.LOCK_REASON.DELETE_SAVEPOINT);
            if (!backupObjectWasLockedByDeleteSavepoint) {
                locks = lockExclusively(bo, owner, LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT);
            }

            bo = gr.reattach(bo);
            br = gr.reattach(bo.getRepository());
            // We proceed with the removal from our inventory:
            doRemoveBackupObject(bo, br, request.isDestroy(), request.isSilent(), request.isBulkRemoval(),
                    request.isIgnoreStateChecks(), request.getRemoveAction());

            // This check runs after removal, and only then can dependent jobs be updated, so a
            // removal that threw never reaches it.
            boolean needUpdateRelatedJobs = needUpdateJobsOnDeleteUsedBo(vids);
            if (needUpdateRelatedJobs) {
                // In case the configuration is set for automatically enter into the modified state
                // the jobs which are using the removed backup we will update the jobs
                jobService.updateJobOnDeleteUsedBo(vids);
            }
            return true;
        } catch (Throwable t) {
            // Because of operator precedence this reads (locks granted) OR (not a lock failure) OR
            // (skip-on-lock-fail not set). The catch returns false quietly only when no granted
            // lock exists, the error is a LockServiceException, and the request asks to skip on
            // lock failure. Every other case is reported and rethrown.
            if (locks != null && !locks.notGranted() || !(t instanceof LockServiceException) || !request.isSkipOnLockFail()) {
                if (t instanceof LockServiceException) {
                    // A lock failure raises a warning alarm; any other error raises a
                    // removal-failed event. A silent request marks either one transient.
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError76(br, bo)
                            .setTransient(request.isSilent()));
                } else {
                    alerter.eventError(EventConstants.SOURCE.BACKUP,
                            new BackupObjectRemoveFailedEvent(bo, br, Utils.getDescription(t))
                                    .setTransient(request.isSilent()));
                }
                // We need to report a volatile object
                if (request.isCreateVolatileObjectOnFailure()) {
                    try {
                        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                                .setHvType(CommonConstants.HvType.NONE)
                                .setIntegrationObjectType(
                                        DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.BACKUP_OBJECT.toString())
                                .setObjectType(ResourceConstants.TYPE.BACKUP_OBJECT)
                                .setObjectIdentifier(bo.getId().toString())
                                .setObjectName(bo.getName())
                                // Make it obsolete immediately
                                .setObsoleteImmediately(true);
                        volatileObjectService.create(createRequest);
                    } catch (VolatileObjectServiceException e) {
                        alerter.error(e);
                    }
                }
                throw new BackupServiceException(t);
            }
            return false;
        } finally {
            // This runs on every path, including the quiet false return and when locks is still
            // null.
            lockService.unlock(locks);
        }
    }

    /**
     * Three guards stop the removal with only an alarm or an error: the repository is detached,
     * inaccessible, or inconsistent. ignoreStateChecks bypasses the detached and inconsistent
     * guards but not the inaccessible one.
     */
    private void doRemoveBackupObject(BackupObject bo, BackupRepository br, boolean destroy, boolean silent,
                                      boolean isBulkRemove, boolean ignoreStateChecks, BackupObject.REMOVE_ACTION removeAction) throws
            BackupObjectServiceException {

        if (!ignoreStateChecks && !br.getStateInfo().getAttached()) {
            // The alarm differs by cause: a repository detached by the user gets one event, and
            // any other detach gets another that carries the detach reason.
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
                    (br.getStateInfo().isDetachedByUser() ? new EventError44(br, bo)
                            : new EventError45(br, bo, br.getStateInfo().getDetachReason())));
            return;
        }
        if (br.getStateInfo().getState().isInaccessible()) {
            alerter.error(Lang.get("services.backup.operation.remove.error.inaccessible", bo.getName()));
            return;
        }

        if (!ignoreStateChecks && !br.getStateInfo().getConsistent()) {
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError86(br, bo));
            return;
        }

        // PREPARE
        List<Long> deletedSavepointIdList;
        // Savepoint ids are only needed for the removed event, and bulk removal sends no event, so
        // they are not fetched in that case.
        if (isBulkRemove) {
            deletedSavepointIdList = Collections.emptyList();
        } else {
            deletedSavepointIdList = backupObjectService.getSavepointIds(bo);
        }
        // Federated members are read before the object leaves the inventory; they are the targets
        // of the destroy calls.
        List<BackupRepository> backupRepositoryMembers = br.isFederatedRepository() ?
                backupObjectService.getFederatedRepositoryMembers(bo) : Collections.emptyList();

        // REMOVE.
        backupObjectService.remove(bo);

        boolean wasDestroyed = false;
        // Destruction is attempted only after the inventory removal. A failure inside this block
        // is reported but not rethrown, so the object stays removed from the inventory.
        if (destroy) {
            try {
                if (br.isFederatedRepository()) {
                    // wasDestroyed becomes true if any one member returns OK, and each member that
                    // returns OK is refreshed. For example, with two members where one returns OK,
                    // wasDestroyed is true and only that one member is refreshed.
                    for (BackupRepository backupRepository : backupRepositoryMembers) {
                        RepositoryCallResponse response = backupDiscoveryService.destroyBackupObject(backupRepository, bo, removeAction);
                        if (response.getResult() == REPOSITORY_RESULT.OK) {
                            wasDestroyed = true;
                            backupDiscoveryService.discoverRefresh(backupRepository);
                        }
                    }

                    if (wasDestroyed) {
                        // Federated statistics are updated only when at least one member destroyed
                        // the object.
                        backupRepositoryService.updateFederatedRepositoryStats(br);
                    }
                } else {
                    RepositoryCallResponse response = backupDiscoveryService.destroyBackupObject(br, bo, removeAction);
                    if (response.getResult() == REPOSITORY_RESULT.OK) {
                        wasDestroyed = true;
                        backupDiscoveryService.discoverRefresh(br);
                    }
                }
            } catch (Throwable t) {
                // An exception partway through the member loop leaves wasDestroyed as it stood, so
                // earlier successes still show in the event.
                alerter.error(t);
            }
        }

        // The removed event reports both whether destruction was requested and whether it
        // succeeded.
        if (!isBulkRemove) {
            // ALERT:
            alerter.eventWarning(EventConstants.SOURCE.BACKUP, new BackupObjectRemovedEvent(bo.getId(), bo.getName(),
                    deletedSavepointIdList, br, destroy, wasDestroyed)
                    .setTransient(silent));
        }
    }

    /**
     * Check if we could have any changes in the jobs used the provided backup object list id, and if the property for
     * set in changed is enable we will need update all the jobs upon success removal
     *
     * @param boVids Backup object vid list
     * @return True if job condition indicate that need it an update, false otherwise
     * @throws BackupServiceException In case of unexpected error
     */
    private boolean needUpdateJobsOnDeleteUsedBo(List<String> boVids) throws BackupServiceException {
        try {
            GetDependentJobsRequest jobsRequest = new GetDependentJobsRequest().setVidList(boVids)
                    .setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
            // This is true only when removing used objects is allowed and the removed object's vid
            // still has at least one blocking job; with the setting off it is always false.
            return backupService.canRemoveBackupObjectsUsedByJob() && response.getBlockingJobs().size() > 0;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
