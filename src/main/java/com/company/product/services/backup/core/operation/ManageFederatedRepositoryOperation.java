/*
 * Creates or edits a federated backup repository that groups existing member repositories, and
 * merges the members' backup objects into it. create hands off to saveBackupRepository. That
 * method checks the licensed repository count and validates the request. It compares the old
 * member list with the requested one to find removed and added members, takes exclusive locks on
 * the federated repository (when editing) and on every requested member, and rejects members that
 * cannot be used or that are still needed by jobs. It then stores the repository and maintenance
 * settings, reloads schedules, detaches removed members, rebuilds the merged backup objects, marks
 * the state OK and raises a created or edited event, releasing every lock it took in a finally
 * block. lockFederatedRepositoryMember separately sets or clears one member's LOCKED federated
 * state under its own exclusive lock.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.FederatedRepositoryCreatedEvent;
import com.company.product.services.backup.core.event.FederatedRepositoryEditedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectDao;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Collaborators such as backupService, repositoryService, backupObjectService, jobService and
 * lockService are not declared in this class and come from AbstractRepositoryOperation.
 */
@Component("ManageFederatedRepositoryOperation")
public class ManageFederatedRepositoryOperation extends AbstractRepositoryOperation {

    /**
     * Receives progress lines (l7info), the created/edited events, the duplicate-savepoint warning
     * alarm and logged errors.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    /**
     * Run with the federated repository right after its record and maintenance settings are
     * stored, before any member is processed.
     */
    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

    @Autowired
    BackupObjectDao backupObjectDao;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    /**
     * Asked which jobs block the removal of a member whose backup objects are still referenced.
     */
    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;

    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * Monitor owned by this bean instance; it serializes only the license-count check, while
     * everything after it runs outside the monitor.
     */
    private final Object CREATE_LOCK = new Object();

    /**
     * Single public path for both create and edit; a request id greater than zero selects edit,
     * and a null or non-positive id selects create.
     */
    public BackupRepository create(CreateFederatedBackupRepositoryRequest request) throws BackupServiceException {
        return saveBackupRepository(request);
    }

    private BackupRepository saveBackupRepository(CreateFederatedBackupRepositoryRequest request) throws BackupServiceException {

        // Every acquired lock is added here at once, so the finally block releases exactly the
        // locks taken, even when a later lock, check or write throws partway through.
        List<LockContainer> lockContainers = new ArrayList<>();

        try {
            synchronized (CREATE_LOCK) {
                // The check runs before the create-or-edit decision, so it also applies to edits,
                // using the current count of all BackupRepository instances.
                licensingService.assertCanAddMore(LicensingConstants.PROPERTY.SYS_MAX_REPO_COUNT, gr.getInstanceCount(BackupRepository.class));
            }

            // Both the name and the member id list must be non-empty; a failure here happens
            // before any lock is taken, so the finally block has nothing to release.
            ValidationUtils.assertNotEmpty(request.getName(), "common.error.empty.value", "name");
            ValidationUtils.assertNotEmpty(request.getFederatedRepositoryMembers(), "common.error.empty.value", "members");

            // -- create/modify federated repository
            boolean isUpdate = request.getId() != null && request.getId() > 0;
            // create repository instance
            BackupRepository br = isUpdate ? gr.get(BackupRepository.class, request.getId()) : new BackupRepository();

            // get the current members of the federated repository
            List<BackupRepository> oldRepositoryMembers = isUpdate ? backupService.getAllFederatedRepositoryMember(br) : new ArrayList<>();

            // load the requested member repositories
            List<BackupRepository> backupRepositoryMembers = getRepositories(request.getFederatedRepositoryMembers());

            // to handle removal and addition of federated repository member
            Pair<List<BackupRepository>, List<BackupRepository>> changeInfo = getFederatedRepositoryUpdateInfo(oldRepositoryMembers, backupRepositoryMembers);
            // Removal holds old members missing from the request, and additions hold requested
            // members missing from the old list. Example: old {3, 5} and requested {5, 7} give
            // removal {3} and additions {7}. Member 5 is in neither list but is still reprocessed
            // in the merge, because the merge walks every requested member.
            List<BackupRepository> removalBackupRepositories = changeInfo.getOne();
            List<BackupRepository> newBackupRepositories = changeInfo.getTwo();

            // lock repo if update case
            if (isUpdate) {
                // Only an existing federated repository is locked; on create the repository object
                // has not been saved yet.
                LockContainer lock = lockBackupRepositoryOnlyExclusively(
                        br,
                        toLockOwner(Lang.get("services.backup.repo.lock.create")),
                        true,
                        LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY
                );
                lockContainers.add(lock);
            }

            // Every requested member is locked, kept ones as well as new ones; members in the
            // removal list are not in backupRepositoryMembers and get no lock in this loop.
            for (BackupRepository frm : backupRepositoryMembers) {
                LockContainer frmLockContainer = lockBackupRepositoryOnlyExclusively(
                        frm,
                        toLockOwner(Lang.get("services.backup.repo.lock.create")),
                        true,
                        LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY
                );
                lockContainers.add(frmLockContainer);
            }

            for (BackupRepository frm : backupRepositoryMembers) {
                // A member is rejected if it fails the usability rules, or if it already belongs
                // to some other federated repository than this one. The check runs only after all
                // locks are held, so the member's state cannot change between the check and the
                // later writes.
                if (!canUseTheRepositoryAsFederatedRepositoryMember(frm)
                        || (frm.getFederatedRepositoryId() != null && !frm.getFederatedRepositoryId().equals(br.getId()))) {
                    throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.invalid", frm.getName()));
                }
            }

            // Removal is refused while jobs still depend on the member's backup objects; no data
            // has been written yet, so a rejection leaves everything unchanged.
            for (BackupRepository frm : removalBackupRepositories) {
                if (isContainsAnyBackupObjectUsesInJobs(br, frm)) {
                    throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.used", frm.getName()));
                }
            }

            // create or update the repository info first
            br = createOrUpdateTheRepositoryInfo(request, br);

            // update repository schedules
            reloadRepositorySchedulesOperation.run(br);

            // start adding backup repositories member, and update the backup object.
            alerter.l7info(Options.prefixedBy(br), "services.backup.federated.operation.save.info");

            // no changes in federated repository member, just end the process
            if (removalBackupRepositories.isEmpty() && newBackupRepositories.isEmpty()) {
                // Fast path when the member set is unchanged: only settings and schedules changed,
                // so no backup object is touched and the repository goes straight back to OK.
                br.getStateInfo()
                        .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                        .setStatus(StateInfo.STATUS.NONE)
                        .setState(Stateful.STATE.OK);
                br = gr.save(br);

                // The event is raised only after the final save, so it carries the stored id and
                // name.
                handleAddUpdateEvent(br, isUpdate);

                return br;
            }

            // handle removal member
            for (BackupRepository removalFrm : removalBackupRepositories) {
                // Removals run before the merge, so a removed member's objects are turned back
                // into standalone ones first; each removal also starts an asynchronous discovery
                // of that member.
                handleRemoveMemberFromFederatedRepository(br, removalFrm);
            }

            // handle new and remaining members
            handleAddAndUpdateRepositoryToFederatedRepository(br, backupRepositoryMembers);

            // set done status
            br.getStateInfo()
                    .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK);
            // Reached only after the merge returns normally; a merge failure throws, so the
            // repository is not marked OK.
            br = gr.save(br);
            // The state info is passed to gr.save on its own after the repository.
            gr.save(br.getStateInfo());

            // Called only after the members and the merged objects have been processed.
            repositoryService.updateFederatedRepositoryState(br);

            handleAddUpdateEvent(br, isUpdate);

            return br;

        } catch (Throwable t) {
            // Every Throwable, including the BackupServiceException thrown above, is wrapped in a
            // new BackupServiceException. Writes completed before the failure are not undone here.
            throw new BackupServiceException(t);
        }  finally {
            for (LockContainer lock : lockContainers) {
                // Locks are released in the order they were taken: the federated repository first
                // (on edit), then the members.
                lockService.unlock(lock);
            }
        }
    }

    /**
     * isUpdate picks the edited or the created event; both carry the repository id, its name and
     * the name of the current logged-in user.
     */
    private void handleAddUpdateEvent(BackupRepository br, boolean isUpdate) {

        if (isUpdate) {
            alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.BACKUP,
                    new FederatedRepositoryEditedEvent(br.getId(), br.getName(), authenticationInfoService.getLoggedUserInfoCurrent().getName()));
        } else {
            alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.BACKUP,
                    new FederatedRepositoryCreatedEvent(br.getId(), br.getName(), authenticationInfoService.getLoggedUserInfoCurrent().getName()));
        }
    }

    /**
     * Rebuilds the federated repository's backup objects from all given members, which arrive in
     * ascending id order from getRepositories. Objects are merged by UUID: the first object seen
     * for a UUID is kept. Later objects with that UUID add their savepoints to it and are queued
     * for job repointing and removal. Example: members 5 and 9 both hold UUID U as objects 101 and
     * 202. Object 101 is kept, 202's savepoints are appended to it, and the pair (202, 101) is
     * queued. Any failure is reported through the alerter and rethrown, so the caller does not
     * mark the repository OK.
     */
    private void handleAddAndUpdateRepositoryToFederatedRepository(BackupRepository federatedRepository, List<BackupRepository> repositoryMembers) {
        try {
            // Keyed by backup object UUID; holds the one surviving object for each UUID across all
            // members.
            Map<String, BackupObject> backupObjectMap = new HashMap<>();
            // Surviving objects that received savepoints whose UUIDs they already held; the same
            // object can appear more than once.
            List<BackupObject> duplicatedBackupObjects = new ArrayList<>();
            // Pairs of (replaced object, surviving object), handled only after all surviving
            // objects are stored.
            List<Pair<BackupObject, BackupObject>> changedBackupObjects = new ArrayList<>();
            Long federatedRepositoryId = federatedRepository.getId();
            // One timestamp shared by every savepoint marked DUPLICATED in this run.
            DateTime now = DateTime.now();
            for (BackupRepository backupRepositoryMember : repositoryMembers) {

                alerter.l7info(Options.prefixedBy(federatedRepository), "services.backup.federated.operation.save.member.adding",
                        backupRepositoryMember.getName(), federatedRepository.getName());

                // Read before setFederatedRepositoryId is applied to the member at the end of this
                // iteration, so it reflects the member's state before this save.
                boolean isNewMember = !backupRepositoryMember.isFederatedRepositoryMember();
                Long backupRepositoryMemberId = backupRepositoryMember.getId();
                // Objects come back with their savepoint and member collections already
                // initialized, because the code below reads and changes both.
                List<BackupObject> backupObjects = getBackupObjects(federatedRepository, backupRepositoryMember);

                for (BackupObject backupObject : backupObjects) {

                    alerter.l7info(Options.prefixedBy(federatedRepository), "services.backup.federated.operation.save.member.adding.bo",
                            backupObject.getName(), federatedRepository.getName());

                    String backupObjectUuid = backupObject.getUuid();

                    List<Savepoint> savePoints;
                    // A new member contributes all of its savepoints. An existing member
                    // contributes only those whose actual repository id is its own; for member 9,
                    // only savepoints with actualRepositoryId 9 are kept.
                    if (isNewMember) {
                        savePoints = backupObject.getSavepoints();
                    } else {
                        // list of savepoints that related to federated repository
                        savePoints = backupObject.getSavepoints().stream()
                                .filter(sp -> backupRepositoryMemberId.equals(sp.getActualRepositoryId()))
                                .collect(Collectors.toList());
                    }

                    // A surviving object for this UUID already exists from an earlier member
                    // (lower id) or from an earlier object of this member.
                    if (backupObjectMap.containsKey(backupObjectUuid)) {
                        // the backup object already exists in the map,

                        // get object map from map
                        BackupObject existingBackupObject = backupObjectMap.get(backupObjectUuid);

                        // check whether there is duplicate savepoint
                        if (hasDuplicateSavepoints(existingBackupObject, savePoints)){
                            // mark the savepoints as DUPLICATED
                            savePoints.forEach(sp -> sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED)
                                            .setChecked(now)
                                            .setActualRepositoryId(backupRepositoryMemberId)
                                            .setFederatedRepositoryId(federatedRepositoryId));

                            // add to duplicate object list
                            duplicatedBackupObjects.add(existingBackupObject);
                        }
                        else {
                            // move the savepoint to the existing backup object
                            savePoints.forEach(sp -> sp.setActualRepositoryId(backupRepositoryMemberId)
                                    .setFederatedRepositoryId(federatedRepositoryId));
                        }

                        // Incoming savepoints are appended in both branches, so duplicated ones
                        // stay attached to the survivor, carrying their DUPLICATED mark.
                        existingBackupObject.getSavepoints().addAll(savePoints);

                        // add member to federated repository member

                        addFederatedRepositoryMember(existingBackupObject, backupRepositoryMember);

                        // remember replaced backup objects to update their jobs later
                        if (!backupObject.getId().equals(existingBackupObject.getId())) {
                            // Queued only when the object differs from the survivor. When the same
                            // persistent object is met again it is never queued, and so never
                            // removed.
                            changedBackupObjects.add(new ImmutablePair<>(backupObject, existingBackupObject));
                        }

                    } else {
                        // The first object seen for a UUID becomes the survivor; its savepoints
                        // are stamped with this member and this federated repository.
                        savePoints.forEach( sp -> sp.setActualRepositoryId(backupRepositoryMemberId)
                                .setFederatedRepositoryId(federatedRepositoryId)
                        );

                        // Replaces the object's savepoint list with the contributed list; for an
                        // existing member, this narrows it to that member's own savepoints.
                        backupObject.setSavepoints(savePoints);

                        // add member to federated repository member
                        addFederatedRepositoryMember(backupObject, backupRepositoryMember);

                        // Registered only after its savepoints and members are set, so later
                        // members of the same UUID merge into the prepared object.
                        backupObjectMap.put(backupObjectUuid, backupObject);
                    }
                }

                // change job obj
                if (isNewMember) {
                    // Jobs are repointed only when the member joins for the first time; members
                    // already in the federation were handled when they joined.
                    jobService.updateJobObjectInfoByChangeRepositoryToFederatedMember(federatedRepository, backupRepositoryMember);
                }

                // The member is marked as belonging to the federated repository only after all its
                // objects are processed; the member is then passed to gr.save.
                backupRepositoryMember.setFederatedRepositoryId(federatedRepository.getId());

                gr.save(backupRepositoryMember);
            }

            // Runs after all members are processed, so each survivor already holds the savepoints
            // of every member.
            for(Map.Entry<String, BackupObject> entry: backupObjectMap.entrySet()) {
                BackupObject backupObject = entry.getValue();
                Long boId = backupObject.getId();
                backupObject.setRepository(federatedRepository);
                // Every savepoint, including ones moved from replaced objects, is given the
                // survivor's id; boId is taken first so the lambda captures a fixed value.
                backupObject.getSavepoints().forEach(sp -> sp.setBackupObjectSavepointId(boId));
                gr.save(backupObject);
            }

            // Replaced objects are handled after the survivors are stored. Jobs are repointed from
            // the replaced object to its survivor before the replaced object is removed, so jobs
            // are never left pointing at a removed object.
            for(Pair<BackupObject, BackupObject> pairBackupObject: changedBackupObjects) {
                try {
                    BackupObject removalBackupObject = pairBackupObject.getOne();
                    BackupObject newBackupObject = pairBackupObject.getTwo();
                    jobService.updateJobObjectInfoByChangeBackupObjectToFederatedRepository(federatedRepository, removalBackupObject, newBackupObject);
                    // The replaced object is passed through gr.reattach before gr.remove.
                    removalBackupObject = gr.reattach(removalBackupObject);
                    gr.remove(removalBackupObject);
                } catch (Throwable t) {
                    // A failure for one pair is only logged, so the remaining pairs are still
                    // repointed and removed.
                    alerter.error(t);
                }
            }

            if (duplicatedBackupObjects.size() > 0) {
                // One warning alarm lists every object that received duplicated savepoints; no
                // alarm is raised when the list is empty.
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError365(
                        federatedRepository, duplicatedBackupObjects));
            }
        } catch (Throwable t) {
            // The error is logged here, then wrapped as unchecked; saveBackupRepository wraps it
            // again as a BackupServiceException.
            alerter.error(t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Adds the member unless one with the same id is already listed, which matters because the
     * same member can be offered for several objects or several times. Example: members with ids
     * {5} plus offered id 5 leaves the list unchanged.
     */
    private void addFederatedRepositoryMember(BackupObject backupObject, BackupRepository brMember) {
        if (backupObject.getFederatedRepositoryMembers().stream().anyMatch(
                member -> member.getId().equals(brMember.getId()))) {
            return;
        }

        backupObject.getFederatedRepositoryMembers().add(brMember);
    }

    /**
     * Loads the backup objects one member contributes, together with their savepoints and
     * federated member lists, using the closure passed to gr.readAndReturn.
     */
    private List<BackupObject> getBackupObjects(final BackupRepository federatedRepository, final BackupRepository federatedRepositoryMember) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<BackupObject> backupObjects;

                // An existing member yields only the objects related to it within this federated
                // repository; a member joining for the first time yields every object it holds.
                if (federatedRepositoryMember.isFederatedRepositoryMember()) {
                    // this repository member is attached to Federated repository
                    // get only backupObject that related to the repository
                    backupObjects = backupObjectService.getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);
                }
                else {
                    // get all
                    backupObjects = backupObjectService.getByRepository(federatedRepositoryMember);
                }

                // Both collections are passed to gr.initialize for every object before the list is
                // returned, because the merge reads and changes them after this closure has ended.
                for (BackupObject backupObject : backupObjects) {
                    gr.initialize(backupObject.getSavepoints());
                    gr.initialize(backupObject.getFederatedRepositoryMembers());
                }

                // Unchecked cast to the caller's type parameter; the caller expects
                // List<BackupObject>.
                return (T) backupObjects;
            }
        });
    }

    /**
     * Returns true as soon as one savepoint in the list has a UUID already on the object. An empty
     * list returns false. The cost is the object's savepoint count times the list size, since
     * contains scans a list.
     */
    private boolean hasDuplicateSavepoints(BackupObject backupObject, List<Savepoint> savepointList) {
        List<String> uuidList = backupObject.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList());
        for (Savepoint savepoint : savepointList) {
            if (uuidList.contains(savepoint.getUuid())) {
                // there is duplicated savepoint
                return true;
            }
        }

        return false;
    }

    /**
     * Detaches one member: inside the closure passed to gr.write, the member's objects are turned
     * back into standalone ones, its federated state is reset, and its state info and record are
     * passed to gr.save. A discovery is then requested outside that closure.
     */
    private void handleRemoveMemberFromFederatedRepository(BackupRepository federatedRepository, BackupRepository removalFrm) throws BackupServiceException {
        try {
            gr.write(
                    () -> {
                        // The reattached copy is the one changed and saved; the original
                        // removalFrm is used only for the discovery afterwards.
                        BackupRepository localRemovalFrm = gr.reattach(removalFrm);
                        alerter.l7info(Options.prefixedBy(federatedRepository), "services.backup.federated.operation.save.member.removing",
                                localRemovalFrm.getName(), federatedRepository.getName());

                        backupObjectService.updateBackupObjectsOfFederatedRepositoryMemberToStandaloneRepo(federatedRepository, localRemovalFrm);

                        localRemovalFrm.resetFederatedRepositoryMemberState();

                        // The state info is passed to gr.save before the repository record.
                        gr.save(localRemovalFrm.getStateInfo());
                        gr.save(localRemovalFrm);

                    }
            );

            // Runs only if the closure passed to gr.write returned normally; any failure skips
            // discovery and is wrapped as a BackupServiceException.
            refreshRemovalRepositoryMember(removalFrm);

        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Requests an asynchronous full discovery of a detached member, with full discovery as the
     * fallback too. Errors are logged and not rethrown, so a failed discovery request does not
     * fail the save.
     */
    private void refreshRemovalRepositoryMember(BackupRepository backupRepository) {
        try {
            // discover the repository
            DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest()
                    .setBr(backupRepository)
                    .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
                    .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL);

            // setSkipOnLockFail(true) lets the discovery skip a member that is locked when it
            // runs, instead of failing.
            discoveryRequest
                    .setAsync(true)
                    .setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.USER);

            backupService.discover(discoveryRequest);
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Compares the two lists by id only and keeps each input's order; for a create, the old list
     * is empty, so removal is empty and every requested member counts as new.
     */
    private Pair<List<BackupRepository>, List<BackupRepository>> getFederatedRepositoryUpdateInfo(List<BackupRepository> oldRepositoryMembers, List<BackupRepository> currentRepositoryMembers) {
        List<Long> oldRepositoryIds = oldRepositoryMembers.stream().map(BackupRepository::getId).collect(Collectors.toList());
        List<Long> currentRepositoryIds = currentRepositoryMembers.stream().map(BackupRepository::getId).collect(Collectors.toList());

        List<BackupRepository> removalRepositories = new ArrayList<>(oldRepositoryMembers);
        removalRepositories.removeIf(br -> currentRepositoryIds.contains(br.getId()));

        List<BackupRepository> newRepositories = new ArrayList<>(currentRepositoryMembers);
        newRepositories.removeIf(br -> oldRepositoryIds.contains(br.getId()));

        return new ImmutablePair<>(removalRepositories, newRepositories);
    }

    /**
     * A member qualifies only if it uses incremental-with-full-backups storage, is accessible or
     * already has a federated repository id, holds no self-backup object, and is not a self-backup
     * target. Example: an inaccessible repository with no federated id fails at once.
     */
    private boolean canUseTheRepositoryAsFederatedRepositoryMember(BackupRepository br) throws SelfBackupServiceException {
        return br.isIncrementalWithFullBackup()
                && (br.getFederatedRepositoryId() != null || br.isAccessible())
                && !backupObjectService.hasSelfBackupObject(br)
                && !selfBackupService.isBackupTarget(br);
    }

    /**
     * Collects the vid of each object that still holds savepoints from this member that are not
     * federated-redundant. It then asks for dependent jobs with the ALL filter and returns true
     * when any blocking job is reported. The query still runs when no vid was collected.
     */
    private boolean isContainsAnyBackupObjectUsesInJobs(final BackupRepository federatedRepository, final BackupRepository federatedRepositoryMember) throws Exception {

        List<BackupObject> backupObjects = backupObjectService.getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);

        List<String> dependentVidList = new ArrayList<>();

        for (BackupObject backupObject : backupObjects) {

            List<Savepoint> savepointList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Each object is passed through gr.reattach inside the closure before its
                    // savepoints are read.
                    BackupObject localBo = gr.reattach(backupObject);
                    List<Savepoint> savepointList = localBo.getSavepoints().stream()
                            .filter(sp-> sp.getActualRepositoryId().equals(federatedRepositoryMember.getId()) && !sp.getCheckState().isFederatedRedundantSavepoint())
                            .collect(Collectors.toList());

                    return (T)savepointList;
                }
            });

            // if the backup object related to this repository member
            if (!savepointList.isEmpty()) {
                 dependentVidList.add(InventoryTypeService.toVid(backupObject));
            }
        }

        GetDependentJobsRequest request = new GetDependentJobsRequest().setVidList(dependentVidList).setFilter(Job.FILTER_TYPE.ALL);
        GetDependentJobsResponse response = getDependentJobsOperation.run(request);
        List<Job> blockingJobs = response.getBlockingJobs();

        return blockingJobs.size() > 0;
    }

    private List<BackupRepository> getRepositories(List<Long> repositoryIds) {
        // Sorted by ascending id, and this order matters: in the merge, the member with the lowest
        // id supplies the surviving object for each shared UUID.
        return gr.getMultipleByAttribute(BackupRepository.class, Restriction.asc("id"), "id", repositoryIds);
    }

    /**
     * Writes the repository's own record. An edit changes only the desired name and description,
     * the update time, a missing UUID and the pending state. A create fills every storage default,
     * a new state info and zeroed stats.
     */
    private BackupRepository createOrUpdateTheRepositoryInfo(CreateFederatedBackupRepositoryRequest request, BackupRepository br) {

        BackupRepositoryMaintenanceInfo shi;

        // Same rule as in saveBackupRepository: an id greater than zero means edit.
        boolean isUpdate = request.getId() != null && request.getId() > 0;

        if (isUpdate) {
            shi = br.getMaintenanceInfo();
            StateInfo si = br.getStateInfo();
            br.setNameDesired(request.getName()).setDescriptionDesired(request.getDescription())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            if (br.getUuid() == null)
                br.setUuid(UUID.randomUUID().toString());

            // Edit marks a pending change with status UPDATING and progress 0;
            // saveBackupRepository later sets both back to NONE once members are processed.
            si.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING)
                    .setStatus(StateInfo.STATUS.UPDATING)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);

        } else {
            if (br == null)
                br = new BackupRepository();

            shi = new BackupRepositoryMaintenanceInfo();
            StateInfo si = new StateInfo();

            br.setNameDesired(request.getName())
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS)
                    .setDescriptionDesired(request.getDescription())
                    .setTypeDesired(BackupRepository.TYPE.FEDERATED)
                    .setPathDesired("")
                    .setDeduplication(false)
                    .setCompression(Storage.COMPRESSION.DISABLED)
                    .setEncryption(false)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setPreventModification(false)
                    .setEnforceExplicitFileSystemSyncDesired(false)
                    .setRunUnderElevatedPrivilegesDesired(false)
                    .setRepositoryType(BackupRepository.REPOSITORY_TYPE.FEDERATED)
                    .setUuid(UUID.randomUUID().toString());

            // A new repository starts as CREATE_PENDING with attached, consistent and licensed set
            // and every interruption flag cleared.
            si.setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setAttached(true)
                    .setConsistent(true)
                    .setLicensed(true)
                    .setProgress(0)
                    .setAlert(null)
                    .setInterruptSpaceReclaim(false)
                    .setSpaceReclaimInterrupted(false)
                    .setMaintenanceInterrupted(false)
                    .setAttachRetryCount(0)
                    .setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
            ;

            br.setStateInfo(si);

            // init stats
            BackupRepositoryStats stats = new BackupRepositoryStats()
                    .setCapacity(0l)
                    .setFreeSpace(0l)
                    .setAllocated(0l)
                    .setConsumed(0l)
                    .setBackupCount(0l)
                    .setCompressionRatio(0)
                    .setDeduplicationRatio(0)
                    .setObjectLockSupported(false)
            ;
            br.setStats(stats);
        }

        // On edit, fillMaintenanceInfo updates the existing maintenance info in place; on create,
        // it fills the new one.
        MaintenanceInfo rshi = request.getMaintenanceInfo();
        fillMaintenanceInfo(rshi, shi);
        br.setMaintenanceInfo(shi);

        // Called only after every desired value and the maintenance info are set on the
        // repository.
        br.applyEditChanges();
        br = gr.save(br);

        // Maintenance info and state info are passed to gr.save separately after the repository.
        gr.save(br.getMaintenanceInfo());
        gr.save(br.getStateInfo());

        return br;
    }


    /**
     * Copies the requested maintenance settings into the stored info. For each schedule, the
     * changed flag is computed before the desired values are overwritten, because it compares
     * request against stored values. Changed schedules get a fresh last-updated time and a cleared
     * last run attempt.
     */
    private void fillMaintenanceInfo(MaintenanceInfo rshi, BackupRepositoryMaintenanceInfo shi) {

        // verification schedule requires a license
        boolean canVerify = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, false);

        // check if any schedule settings is changed
        Schedule newSchedule = rshi.getSelfHealSchedule();
        Schedule oldSchedule = shi.getSelfHealScheduleDesired();
        // Changed when the use flag differs, including when the stored flag is null on fresh info,
        // or when an existing schedule differs from the requested one. Example: request true,
        // stored null gives changed.
        boolean isSelfHealScheduleChanged = !Boolean.valueOf(rshi.isUseSelfHealSchedule()).equals(shi.getUseSelfHealScheduleDesired())
                || oldSchedule != null && !oldSchedule.equals(newSchedule);

        // the schedule details is changed or it is newly set
        if (oldSchedule != null && isSelfHealScheduleChanged || oldSchedule == null) {
            shi.setLastUpdatedScheduledSelfHeal(rshi.isUseSelfHealSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
        }

        newSchedule = rshi.getVerificationSchedule();
        oldSchedule = shi.getVerificationScheduleDesired();

        boolean isVerificationScheduleChanged = !Boolean.valueOf(rshi.isUseVerificationSchedule())
                .equals(shi.getUseVerificationScheduleDesired())
                || oldSchedule != null && !oldSchedule.equals(newSchedule);

        // the schedule details is changed or it is newly set
        if (oldSchedule != null && isVerificationScheduleChanged || oldSchedule == null) {
            shi.setLastUpdatedVerificationSchedule(rshi.isUseVerificationSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
        }

        newSchedule = rshi.getConsolidationSchedule();
        oldSchedule = shi.getConsolidationScheduleDesired();
        boolean isConsolidationScheduleChanged = !Boolean.valueOf(rshi.isUseConsolidationSchedule()).equals(shi.getUseConsolidationScheduleDesired())
                || oldSchedule != null && !oldSchedule.equals(newSchedule);

        // the schedule details is changed or it is newly set
        if (oldSchedule != null && isConsolidationScheduleChanged || oldSchedule == null) {
            shi.setLastUpdatedScheduledConsolidation(rshi.isUseConsolidationSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
        }

        // For detach and attach, only a changed flag is computed, with no last-updated time; the
        // flags only clear run attempts below.
        newSchedule = rshi.getDetachSchedule();
        oldSchedule = shi.getDetachScheduleDesired();
        boolean isDetachScheduleChanged = !Boolean.valueOf(rshi.isUseDetachSchedule()).equals(shi.getUseDetachScheduleDesired())
                || oldSchedule != null && !oldSchedule.equals(newSchedule);

        newSchedule = rshi.getAttachSchedule();
        oldSchedule = shi.getAttachScheduleDesired();
        boolean isAttachScheduleChanged = !Boolean.valueOf(rshi.isUseDetachSchedule()).equals(shi.getUseDetachScheduleDesired())
                || oldSchedule != null && !oldSchedule.equals(newSchedule);

        // The attach schedule is stored only when the detach schedule flag is on; every other
        // schedule is stored only when its own use flag is on, and null otherwise.
        shi.setSelfHealDesired(rshi.isSelfHeal())
                .setUseSelfHealScheduleDesired(rshi.isUseSelfHealSchedule())
                .setSelfHealScheduleDesired(rshi.isUseSelfHealSchedule() ? rshi.getSelfHealSchedule() : null)
                .setSelfHealOverrideJobsDesired(rshi.isSelfHealOverrideJobs())

                .setUseVerificationScheduleDesired(canVerify && rshi.isUseVerificationSchedule())
                .setVerificationScheduleDesired(canVerify && rshi.isUseVerificationSchedule() ? rshi.getVerificationSchedule() : null)
                .setVerificationOverrideJobsDesired(rshi.isVerificationOverrideJobs())

                // consolidation properties
                .setUseConsolidationScheduleDesired(rshi.isUseConsolidationSchedule())
                .setConsolidationScheduleDesired(rshi.isUseConsolidationSchedule() ? rshi.getConsolidationSchedule() : null)
                .setConsolidationOverrideJobsDesired(rshi.isConsolidationOverrideJobs())

                .setUseDetachScheduleDesired(rshi.isUseDetachSchedule())
                .setDetachScheduleDesired(rshi.isUseDetachSchedule() ? rshi.getDetachSchedule() : null)
                .setAttachScheduleDesired(rshi.isUseDetachSchedule() ? rshi.getAttachSchedule() : null)
                .setDeleteAndRecreateOnAttachDesired(rshi.isDeleteAndRecreateOnAttach());

        // Run attempts are cleared after the new desired values are set, so an attempt recorded
        // under an old schedule is not carried into a changed one.
        if (isSelfHealScheduleChanged)
            shi.setLastScheduledSelfHealRunAttempt(null);

        if (isVerificationScheduleChanged)
            shi.setLastScheduledVerificationRunAttempt(null);

        if (isConsolidationScheduleChanged)
            shi.setLastScheduledConsolidationRunAttempt(null);

        if (isDetachScheduleChanged)
            shi.setLastScheduledDetachRunAttempt(null);

        if (isAttachScheduleChanged)
            shi.setLastScheduledAttachRunAttempt(null);
    }

    /**
     * Sets a member's federated state to LOCKED with the given reason, or back to NONE with no
     * reason, while holding an exclusive lock on that member. Failures are logged and wrapped; the
     * lock is released only if it was acquired.
     */
    public void lockFederatedRepositoryMember(BackupRepository br, boolean locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON reason) throws BackupServiceException {
        LockContainer lock = null;
        try{

            lock = lockBackupRepositoryOnlyExclusively(
                    br,
                    toLockOwner(Lang.get("services.backup.repo.lock.federated.lock.member")),
                    true,
                    LockingConstants.LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER
            );

            // The member is passed through gr.reattach only after the lock is held, and its state
            // info is taken from the returned instance.
            br = gr.reattach(br);

            StateInfo stateInfo = br.getStateInfo();
            stateInfo.setFederatedRepositoryState(locked ? StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED : StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
                    .setFederatedRepositoryStateReason(locked ? reason : null);

            gr.save(stateInfo);

            alerter.l7info(Options.prefixedBy(br), "services.backup.federated.operation.lock.member.success", br.getName());

        }
        catch(Throwable e){
            // br is the reattached instance if the failure came after reattach, and otherwise the
            // argument.
            alerter.l7info(Options.prefixedBy(br), "services.backup.federated.operation.lock.member.fail", br.getName());
            throw new BackupServiceException(e);
        } finally {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }
}
