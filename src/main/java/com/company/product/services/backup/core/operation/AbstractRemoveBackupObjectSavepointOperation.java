/*
 * Removes savepoints of one backup object under an exclusive lock. If the request covers as many
 * savepoints as the object holds, it also removes the backup object itself. runInternal takes the
 * lock and, for schedule retention, checks blocking jobs through canRemove. It then chooses
 * between the whole-object path and a plain savepoint removal. doRemoveBackupObjectSavepoints
 * checks the repository state and destroys the savepoints through the discovery service. When
 * anything was removed, it updates database records, federated members and repository discovery,
 * then raises events. Any failure raises an alarm or event, is wrapped in BackupServiceException,
 * and the lock is always released in finally.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.event.EventError77;
import com.company.product.services.backup.core.event.SavepointRemoveFailedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractRemoveBackupObjectSavepointOperation extends AbstractRepositoryOperation {
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    protected RemoveSavepointsResponse runInternal(RemoveSavepointsRequest request, boolean bulkRemoval) throws BackupServiceException {
        LockContainer lock = null;
        // bo, br and spList are resolved before the try block because the catch block needs them
        // to build its alarm and event.
        BackupObject bo = gr.reattach(request.getBo());
        BackupRepository br = gr.reattach(bo.getRepository());
        List<Savepoint> spList = request.getSpList();

        try {
            // An invalid request throws inside the try, so it also reaches the catch and raises a
            // SavepointRemoveFailedEvent.
            if (!request.isValid()) {
                throw new BackupServiceException(Lang.get("services.backup.invalid.request"));
            }

            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.remove"));

            // The lock is taken before bo and br are assigned again, so every later check works on
            // values obtained while the lock is held.
            lock = lockExclusively(spList, bo, owner, LockingConstants.LOCK_REASON.DELETE_SAVEPOINT);
            bo = gr.reattach(bo);
            br = gr.reattach(br);

            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            alerter.info(Lang.get("services.backup.system.remove.backups.can.remove.by.used.job",
                    canRemoveBackupObjectsUsedByJob));

            // checks if savepoint being removed is used for other jobs or not
            boolean hasBoBlocking = false;

            // blocking is only checked when the action is schedule retention
            boolean isScheduleRetention = BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION.equals(request.getRemoveAction());

            // Each savepoint counts as blocking if canRemove finds jobs depending on it or a job
            // that targets the object. One blocking savepoint is enough to set hasBoBlocking.
            if (isScheduleRetention) {
                for (Savepoint sp : spList) {
                    OperationCheckResponse response = canRemove(bo, sp);

                    // checks for savepoint block or bo block to update boolean
                    if ((response.getBlockingItems() != null && !response.getBlockingItems().isEmpty() &&
                            !response.getBlockingItems().isEmpty()) ||
                            response.getOwningJob() != null) {
                        hasBoBlocking = true;
                    }
                }
            }

            // when all savepoints are removed, the backup object itself is removed as well
            if (canRemoveBackupObjectsUsedByJob
                    || (!hasBoBlocking && isScheduleRetention)) {

                List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);

                if (savepoints.size() == spList.size()) {

                    LockedStatus lockedStatus = lockService.getLockedStatus(bo);

                    // When a job run holds the object, nothing is removed and the response carries
                    // null UUIDs instead of an empty list.
                    if (LockUtils.isLockedByJobRun(lockedStatus)) {
                        alerter.l7info("services.backup.system.remove.last.savepoint.skipped");
                        return new RemoveSavepointsResponse().setRemovedUuids(null);
                    }

                    // The bulk flag picks the action recorded for removing the object, independent
                    // of the request's own remove action.
                    BackupObject.REMOVE_ACTION removeAction = bulkRemoval ?
                            BackupObject.REMOVE_ACTION.BULK_REMOVE : BackupObject.REMOVE_ACTION.REMOVE_LAST_SAVEPOINT;

                    RemoveBackupObjectRequest removeBoRequest = new RemoveBackupObjectRequest(removeAction)
                            .setBo(bo)
                            .setDestroy(true);

                    RemoveSavepointsResponse removeSavepointsResponse =
                            doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction(), hasBoBlocking);

                    Collection<String> removedUuids = removeSavepointsResponse.getRemovedUuids();

                    // The object is removed only if every requested savepoint was reported
                    // removed. With 3 requested and 2 removed, the object stays and the response
                    // still returns those 2 UUIDs.
                    if (removedUuids != null && removedUuids.size() == spList.size()) {

                        backupService.removeBackupObject(removeBoRequest);

                        // The description is captured before the object is looked up again,
                        // because a null bo afterwards means the object is gone and only this
                        // string can name it in the log.
                        String boShortStr = bo.toString();

                        bo = gr.reattach(bo);

                        if (bo == null) {
                            alerter.l7info(Lang.get("services.backup.system.remove.last.savepoint.removed", boShortStr));
                        }
                    }
                    return new RemoveSavepointsResponse().setRemovedUuids(removedUuids);
                } else {
                    return doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction(), hasBoBlocking);
                }
            } else {
                return doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction(), hasBoBlocking);
            }
        } catch (Throwable t) {
            // With skip-on-lock-fail, a lock failure that left no granted lock is rethrown wrapped
            // without raising any alarm or event.
            if (((lock == null || lock.notGranted()) && t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                throw new BackupServiceException(t);
            }

            // Lock failures raise a warning alarm. Every other failure raises an error event that
            // lists no removed savepoints, and both honor the request's silent flag.
            if (t instanceof LockServiceException) {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError77(br, bo).setTransient(request.isSilent()));
            } else {
                alerter.eventError(EventConstants.SOURCE.BACKUP, new SavepointRemoveFailedEvent(spList, Collections.emptyList(), bo, br,
                        Utils.getDescription(t)).setTransient(request.isSilent()));
            }

            throw new BackupServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Validates the repository and the removal, destroys the savepoints through the discovery
     * service and syncs state. It returns the UUIDs actually removed, which may be fewer than
     * spList.
     */
    private RemoveSavepointsResponse doRemoveBackupObjectSavepoints(BackupRepository br, BackupObject bo, List<Savepoint> spList, boolean silent, boolean isBulkRemoval, BackupObject.REMOVE_ACTION removeAction, boolean hasBoBlocking)
            throws BackupServiceException, BackupObjectServiceException, BackupDiscoveryServiceException {

        BackupObject backupObject = gr.reattach(bo);
        CommonConstants.HvType hvType = bo.getHvType();
        // Detached, inaccessible and inconsistent repositories are rejected in that order, each
        // with its own message, before anything is destroyed.
        if (!br.getStateInfo().getAttached()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
        }

        if (!br.isAccessible()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.inaccessible"));
        }

        if (!br.getStateInfo().getConsistent()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.inconsistent"));
        }

        backupObjectService.validateSavepointRemoval(bo, spList, removeAction, hasBoBlocking);

        // removing the latest savepoint requires resetting the job custom state
        boolean containsLatest = backupObjectService.containsLatest(bo, spList);

        ProgressListener pl = ProgressListener.create(0, 100, null);
        // Bulk removal overrides the requested action with BULK_REMOVE. Otherwise the request's
        // remove action is passed through.
        DestroyBackupObjectSavepointResponse destroyInfo = backupDiscoveryService.destroyBackupObjectSavepoints(bo, spList,
                                                                                                                isBulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : removeAction, pl);
        List<String> removedSavepointUuids = destroyInfo.getActuallyRemovedSavepointUuids();
        List<Long> removedSavepointIds = destroyInfo.getActuallyRemovedSavepointIds();
        List<Long> repositoryIdsOfRemovedSavepoint = destroyInfo.getActuallyRepositoryIds();
        // Database cleanup, the federated member update and the repository refresh run only when
        // the destroy step reports removed ids. The UUID list decides which event is raised below.
        if (!removedSavepointIds.isEmpty()) {
            removeFromDatabase (bo, containsLatest, removedSavepointIds);
            if (br.isFederatedRepository()) {
                updateBackupObjectFederatedMember(bo);
            }
            bo = gr.reattach(bo);
            refreshRepositoryAfterRemoval(br, repositoryIdsOfRemovedSavepoint);
        }

        if (!removedSavepointUuids.isEmpty()) {
            // A null bo here means the object no longer exists, so the post-delete step runs for
            // its hypervisor type.
            if (bo == null) {
                backupService.runIctAfterDeleteBackupObjectSavepoint(hvType);
            }
            // Bulk removal raises no per-object success event. An empty UUID list always raises an
            // error event, bulk or not.
            if (!isBulkRemoval) {
                alerter.eventWarning(EventConstants.SOURCE.BACKUP, new SavepointRemovedEvent(spList, removedSavepointUuids, bo != null ? bo : backupObject, br)
                        .setTransient(silent));
            }
        } else {
            alerter.eventError(EventConstants.SOURCE.BACKUP, new SavepointRemoveFailedEvent(spList, removedSavepointUuids, bo, br, Lang.get("services.backup.not.all.sp.were.removed")).setTransient(silent));
        }

        return new RemoveSavepointsResponse().setRemovedUuids(removedSavepointUuids);
    }

    /**
     * A non-federated repository is refreshed as a whole. For a federated one, only members that
     * held removed savepoints are refreshed, then the federated state is updated. For example,
     * with members 5, 6 and 7 and removals only on 6, just 6 is refreshed. Any failure is wrapped
     * in BackupServiceException.
     */
    private void refreshRepositoryAfterRemoval (BackupRepository br, List<Long> repositoryIdsOfRemovedSavepoint)
            throws BackupServiceException {
        try {
            br = gr.reattach(br);
            if (!br.isFederatedRepository()) {
                backupDiscoveryService.discoverRefresh(br);
                return;
            }

            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
            for (BackupRepository frm : repositoryMembers) {
                if (!repositoryIdsOfRemovedSavepoint.contains(frm.getId())) {
                    continue;
                }
                backupDiscoveryService.discoverRefresh(frm);
            }
            repositoryService.updateFederatedRepositoryState(br);

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Removes the savepoint records. If the latest savepoint was among them, it resets job custom
     * state and updates the object's job name and UUID. Failures are only logged through
     * alerter.error, so a storage removal that succeeded is still reported to the caller.
     */
    private void removeFromDatabase (BackupObject bo, boolean containsLatest, List<Long> removedSavepointIds) {
        try {
            backupObjectService.removeSavepoints(bo, removedSavepointIds);
            bo = gr.reattach(bo);
            if (containsLatest) {
                resetCustomStateInJobs(bo);

                updateBackupObjectName(bo);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Rebuilds the object's federated member list from the repositories that still hold its
     * savepoints, ignoring ids of 0 or less. For example, remaining savepoints on repositories 4,
     * 4 and 9 with members {4, 7} leaves members {4, 9}. Failures are only logged.
     */
    private void updateBackupObjectFederatedMember (BackupObject bo) {
        try {
            if (bo.getRepository() == null) {
                return;
            }
            gr.write(() -> {
                BackupObject backupObject = gr.reattach(bo);
                if (!backupObject.getRepository().isFederatedRepository()) {
                    return;
                }

                List<Savepoint> allSavepoint = backupObjectService.getSavepoints(backupObject);
                List<Long> actualRepositoryIdList = allSavepoint
                        .stream()
                        .map(Savepoint::getActualRepositoryId)
                        .filter(actualRepositoryId -> actualRepositoryId > 0)
                        .distinct()
                        .collect(Collectors.toList());

                if (!backupObject.getFederatedRepositoryMembers().isEmpty()){
                    backupObject.getFederatedRepositoryMembers()
                            .removeIf(repoMember -> !actualRepositoryIdList.contains(repoMember.getId()));
                }

                List<Long> currentMembers = backupObject.getFederatedRepositoryMembers()
                        .stream()
                        .map(BackupRepository::getId)
                        .collect(Collectors.toList());

                for (Long repoId : actualRepositoryIdList) {
                    if (currentMembers.contains(repoId)) {
                        continue;
                    }
                    backupObject.getFederatedRepositoryMembers().add(gr.get(BackupRepository.class, repoId));
                }

                gr.save(backupObject);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void updateBackupObjectName (BackupObject bo) {
        try {
            backupObjectService.updateJobNameAndJobUuid(bo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Acts only when exactly one job targets the object's vid and that job is a backup, backup
     * copy or file-level job. Zero or several matching jobs leave all custom state untouched.
     */
    private void resetCustomStateInJobs(BackupObject bo) throws JobServiceException {
        String targetVid = InventoryTypeService.toVid(bo);
        List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[]{targetVid}, null);
        if (sourceJobs.size() == 1) {
            Job sourceJob = sourceJobs.get(0);
            if (sourceJob.getType().equals(Job.TYPE.BACKUP) || sourceJob.getType().equals(Job.TYPE.BACKUP_COPY)
                    || sourceJob.getType().equals(Job.TYPE.FILE_LEVEL)) {
                JobObject jobObject = jobService.getJobObjectFromTargetVid(sourceJob, targetVid);
                if (jobObject != null && jobObject.getCustomState() != null) {
                    // Cleanup runs while the custom state is still set, and the state is cleared
                    // and saved afterwards. Each child source object of the job object gets the
                    // same treatment.
                    jobOperationUtilityService.cleanupCustomState(sourceJob, jobObject);
                    jobObject.setCustomState(null);
                    gr.save(jobObject);

                    // reset child source objects as well
                    List<? extends SourceObject> childSourceObjects = jobService.getChildrenFromParentSourceObject(jobObject);
                    if (childSourceObjects.size() > 0) {
                        for (SourceObject childSo : childSourceObjects) {
                            jobOperationUtilityService.cleanupCustomState(sourceJob, childSo);
                            childSo.setCustomState(null);
                            gr.save(childSo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the jobs that depend on the savepoint (SOURCES filter) as blocking items, and the
     * first job found for the backup object (ALL filter) as the owning job. The boolean is true
     * only when no job depends on the savepoint.
     */
    @Transactional(readOnly = true)
    public OperationCheckResponse canRemove(BackupObject bo, Savepoint sp) throws BackupServiceException {
        try {
            GetDependentJobsResponse boResponse;
            // A redundant savepoint in a federated repository skips the object-level lookup, so it
            // never reports an owning job.
            if (sp.isFederatedRepositorySavepoint() && sp.getCheckState().isFederatedRedundantSavepoint()) {
                boResponse = GetDependentJobsResponse.empty();
            } else {
                boResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
            }

            GetDependentJobsResponse spResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(sp, Job.FILTER_TYPE.SOURCES));

            List<Job> jobsThatTarget = boResponse.getBlockingJobs();
            List<Job> dependantJobs = spResponse.getBlockingJobs();

            return new OperationCheckResponse(

                    // list of jobs that depend on this savepoint
                    dependantJobs,

                    // first job that targets the object, if any
                    jobsThatTarget.isEmpty() ? null : jobsThatTarget.get(0),

                    dependantJobs.isEmpty());
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
