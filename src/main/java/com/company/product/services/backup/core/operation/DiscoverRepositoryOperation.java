/*
 * Discovers or refreshes one backup repository under a repository lock, then records its state and
 * raises events and alarms. `run` skips repositories that have pending changes or are detached. It
 * then locks through `lockForDiscovery`, which may fall back from the requested discovery type to
 * a second one. The type actually locked decides whether `doDiscovery` attaches or refreshes. A
 * federated repository is not discovered itself: each attached member goes through `doDiscovery`,
 * and a failing member is reported without stopping the others. Afterwards, duplicated backup
 * objects are compared against a snapshot taken beforehand. Each discovery registers a unique
 * operation for the repository, moves it to UPDATING and ends at OK, or `run` marks it
 * INACCESSIBLE; `run` releases the lock in its finally block.
 */
package com.company.product.services.backup.core.operation;

import static com.company.product.services.backup.discovery.REPOSITORY_RESULT.OK;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest.DISCOVERY_TYPE;
import com.company.product.services.backup.core.event.AzureBackupRepositoryHasPageBlobTypeAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdatedEvent;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.DiscoveryOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DiscoverRepositoryOperation")
public class DiscoverRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    /**
     * Used only after a successful full (non-refresh) discovery of an AMAZON_EBS repository, to
     * resize it before a final refresh.
     */
    @Autowired
    private AutoResizeRepositoryOperation autoResizeRepositoryOperation;

    public void run(DiscoverBackupRepositoryRequest request) throws BackupServiceException, BackupObjectServiceException, RepositoryServiceException {
        LockContainer lock = null;
        // The early return below happens before any lock, log or alarm, so repositories with
        // pending changes or that are detached are skipped without a trace.
        BackupRepository br = gr.reattach(request.getBr());
        if (br.getStateInfo().getChangeStatus().hasChanges() || !br.getStateInfo().getAttached()) {
            return;
        }
        boolean silent = request.isSilent();
        try {
            alerter.l7info("services.backup.repo.discovery.start", request.getInitiator(), silent, request.isIgnoreDetached(), request.isSkipOnLockFail(), String.valueOf(br));

            // The returned pair carries both the lock and the discovery type it was granted for,
            // which can be the fallback type rather than the requested one.
            Pair<LockContainer, DISCOVERY_TYPE> lockingResponse = lockForDiscovery(br, request.getDiscoveryType(), request.getDiscoveryFallbackType());
            lock = lockingResponse.getOne();

            // Derived from the granted type, not the requested one: a FULL request with REFRESH
            // fallback whose exclusive lock fails but whose shared lock succeeds runs as a
            // refresh.
            boolean isRefresh = lockingResponse.getTwo().equals(DISCOVERY_TYPE.REFRESH);
            // Reattached again once the lock is held, so the federated check and discovery work on
            // the repository as it stands under the lock.
            br = gr.reattach(br);
            if (br.isFederatedRepository()) {
                doRefreshFederatedRepository(lock, br, isRefresh, silent, request);
            } else {
                doDiscovery(br, isRefresh, request.isIgnoreDetached(), silent,
                        request.getInitiator(), request.getPreferredErrorTarget(),
                        request.isIgnoreAzurePageBlobRepositoryAlarm());
                // A member's new state is pushed up so its federated parent reflects it.
                if (br.isFederatedRepositoryMember()) {
                    updateFederatedRepositoryState(br);
                }
            }
        } catch (Throwable t) {
            boolean cannotRegister = t instanceof DuplicateOperationException;
            // Only a LockServiceException raised while no granted lock is held counts as a lock
            // failure; one raised after the lock was granted falls through to the error handling.
            boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
            // With skipOnLockFail, a busy repository (duplicate operation or lock refused) is
            // skipped quietly, without a state change or alarm.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }
            // Detachment is not an access failure, and a federated parent's state is derived from
            // its members below, so neither is marked INACCESSIBLE here.
            if (!br.isFederatedRepository() && !(t instanceof BackupRepositoryDetachedException)) {
                UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, STATE.INACCESSIBLE);
                repositoryService.updateRepositoryState(stateRequest);

                // only for allocated
                if (br.isAllocatedRepository()) {
                    repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), new UpdateRepositoryStateRequest(br, STATE.INACCESSIBLE, br.getStateInfo().getAttached()));
                }
            }
            if (br.isFederatedRepositoryMember() || br.isFederatedRepository()) {
                updateFederatedRepositoryState(br);
            }
            // && binds tighter than ||, so this is silent OR (a BackupServiceException flagged
            // silent), such as the one `doDiscovery` throws after it has already handled a bad
            // response.
            boolean keepSilence = silent || t instanceof BackupServiceException && ((BackupServiceException) t).isSilent();
            alerter.alarmError(SOURCE.BACKUP, new BackupRepositoryUpdateFailedAlarm(br, t).setTransient(keepSilence));
            // Every failure not skipped above is rethrown wrapped, after state and alarm updates.
            throw new BackupServiceException(t);
        } finally {
            // Runs on the skip return too, and with lock still null when locking itself threw.
            lockService.unlock(lock);
        }
    }

    private void doRefreshFederatedRepository(LockContainer lock, BackupRepository federatedRepository, boolean isRefresh, boolean silent, DiscoverBackupRepositoryRequest request)
            throws BackupServiceException, DuplicateOperationException, RepositoryServiceException {
        // Guards against non-federated repositories; in that case nothing is registered or
        // updated.
        if (!federatedRepository.isFederatedRepository()) {
            return;
        }
        Operation operation = null;
        try {
            // The first 20% covers registration and the UPDATING state; the members share the
            // remaining 80%.
            int progress = 20;
            // A silent run passes no start event to the progress listener.
            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(federatedRepository), federatedRepository, PlatformEventConstants.TYPE.EVENT, null);
            operation = new DiscoveryOperation(Lang.get("services.backup.operation.refresh", federatedRepository.getName()), pl);
            // Registration is unique per repository vid; a clash surfaces as
            // DuplicateOperationException, which `run` can skip when skipOnLockFail is set.
            operationService.registerUnique(InventoryTypeService.toVid(federatedRepository), operation);

            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, STATUS.UPDATING));
            pl.report(progress);

            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);

            int totalRepositoryMember = repositoryMembers.size();
            // Snapshot taken before members are discovered, so `handleDuplicatedBackupObjects` can
            // warn only about duplicates that appear during this refresh.
            List<BackupObject> duplicatedBackupObjects = getDuplicatedBackupObjects(federatedRepository);
            for (BackupRepository repositoryMember : repositoryMembers) {
                try {
                    if (!repositoryMember.getStateInfo().getAttached()) {
                        // This continue, like the one for skipped duplicates, also skips the
                        // progress step below; the final report of 100 covers the gap.
                        continue;
                    }
                    doDiscovery(repositoryMember, isRefresh, request.isIgnoreDetached(), silent,
                            request.getInitiator(), request.getPreferredErrorTarget(),
                            request.isIgnoreAzurePageBlobRepositoryAlarm());
                } catch (Throwable t) {
                    boolean cannotRegister = t instanceof DuplicateOperationException;
                    if (cannotRegister && request.isSkipOnLockFail()) {
                        continue;
                    }
                    // A member is marked INACCESSIBLE only when a lock was passed in and the
                    // failure is neither detachment nor a duplicate operation; a failing state
                    // update is only logged, so the loop goes on.
                    if (lock != null && !(t instanceof BackupRepositoryDetachedException) && !(t instanceof DuplicateOperationException)) {
                        try {
                            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMember, STATE.INACCESSIBLE));
                        } catch (RepositoryServiceException e) {
                            alerter.error(e);
                        }
                    }
                    boolean keepSilence = silent || t instanceof BackupServiceException && ((BackupServiceException) t).isSilent();
                    // The member failure is reported but not rethrown, so one member cannot stop
                    // the refresh of the rest.
                    alerter.alarmError(SOURCE.BACKUP, new BackupRepositoryUpdateFailedAlarm(repositoryMember, t).setTransient(keepSilence));
                }
                // Integer division: with 3 members each step adds 80/3 = 26, giving 46, 72 and 98
                // before the final 100. An empty member list never enters the loop, so no division
                // by zero occurs.
                progress += 80 / totalRepositoryMember;
                pl.report(progress);
            }
            alerter.eventInfo(SOURCE.BACKUP, new BackupRepositoryUpdatedEvent(federatedRepository, operation.getDurationSeconds())
                    .setTransient(silent));
            // Parent state is recomputed once, after every member has been processed.
            updateFederatedRepositoryState(federatedRepository);

            handleDuplicatedBackupObjects(federatedRepository, duplicatedBackupObjects);

            pl.report(100);
        } finally {
            // operation stays null if the failure came before it was created.
            operationService.unregister(operation);
        }
    }

    /**
     * Warns only about newly duplicated objects, matched by id: before {1, 2} and after {2, 3}
     * gives a warning listing object 3 alone.
     */
    private void handleDuplicatedBackupObjects(BackupRepository br, List<BackupObject> previousDuplicatedBackupObjects) {
        List<Long> previousBackupObjectIds = previousDuplicatedBackupObjects.stream().map(BackupObject::getId).collect(Collectors.toList());
        List<BackupObject> currentDuplicatedBackupObjects = getDuplicatedBackupObjects(br);
        currentDuplicatedBackupObjects.removeIf(bo -> previousBackupObjectIds.contains(bo.getId()));

        if (!currentDuplicatedBackupObjects.isEmpty()) {
            alerter.alarmWarning(SOURCE.BACKUP, new EventError365(br, currentDuplicatedBackupObjects));
        }
    }

    /**
     * Any lookup failure is logged and read as "no duplicates", so this check never fails a
     * refresh; if the earlier snapshot failed, every current duplicate counts as new.
     */
    private List<BackupObject> getDuplicatedBackupObjects(BackupRepository br){
        try {
            return backupObjectService.getDuplicatedInfo(br);
        } catch (Throwable t) {
            alerter.error(t);
            return Collections.emptyList();
        }
    }

    private void doDiscovery(BackupRepository br, boolean refresh, boolean ignoreDetachedState, boolean silent, AbstractRequest.INITIATOR initiator,
            AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean ignoreAzurePageBlobRepositoryAlarm)
            throws BackupServiceException, RepositoryServiceException, BackupDiscoveryServiceException, DuplicateOperationException {

        Operation operation = null;
        try {
            // With ignoreDetachedState the detached check is bypassed; otherwise the exception
            // tells `run` not to mark the repository INACCESSIBLE.
            if (!ignoreDetachedState && !br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }

            // An inaccessible bucket fails before registration or any state change; `run` then
            // marks the repository INACCESSIBLE.
            if (!br.isAccessibleBucket()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.bucket.is.inaccessible", br.getBucketName()));
            }

            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(br), br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new DiscoveryOperation(Lang.get("services.backup.operation.refresh", br.getName()), pl);
            // Registered before the UPDATING state is written, so a duplicate discovery fails
            // without touching the repository state.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);

            UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, STATUS.UPDATING);
            repositoryService.updateRepositoryState(stateRequest);
            // only for allocated
            if (br.isAllocatedRepository()) {
                // Allocated repositories mirror each state change onto the master tenant's copy.
                repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
            }

            // Refreshed first, ahead of either discovery call below.
            refreshTransporterInfo(br, initiator);

            // should we refresh or discover
            RepositoryCallResponse response;
            // Refresh re-reads an attached repository; otherwise it is attached, with progress
            // mapped to the 0–40 span.
            if (refresh) {
                response = backupDiscoveryService.discoverRefresh(br);
            } else {
                response = backupDiscoveryService.attach(br, pl.withSpan(0, 40));
            }

            // try to handle special response
            if (handleSpecialRepositoryResponse(br, response, operation, !refresh, initiator)) {
                // A special response that was handled gets exactly one retry of the same call; an
                // attach retry reports into the 40–60 span.
                response = refresh ? backupDiscoveryService.discoverRefresh(br)
                        : backupDiscoveryService.attach(br, pl.withSpan(40, 60));
            }

            pl.report(60);
            boolean isOk = response.getResult().equals(OK);
            // auto resize if needed
            if (isOk && !refresh && br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
                // Auto-resize uses the 60–90 span; the following refresh makes the final response
                // describe the resized repository.
                AutoResizeRepositoryRequest request = (AutoResizeRepositoryRequest) new AutoResizeRepositoryRequest().
                        setBackupRepository(br).setProgressListener(pl.withSpan(60, 90)).setInitiator(initiator);
                autoResizeRepositoryOperation.run(request);
                response = backupDiscoveryService.discoverRefresh(br);
            }
            pl.report(100);

            // Non-OK responses are reported here first, so the exception thrown just after is
            // marked silent to avoid a second report.
            handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);
            if (response.getResult() != OK) {
                updateRepositoryStateOnError(br, response);
                throw new BackupServiceException(String.valueOf(response.getResult())).setSilent(true);
            }
            if (br.getTenant() != null) {
                // Backup statistics are updated only for repositories that have a tenant.
                repositoryService.updateBackupStats(br);
            }

            if (br.isAzurePageBlobRepository() && !ignoreAzurePageBlobRepositoryAlarm) {
                alerter.alarmWarning(SOURCE.BACKUP, new AzureBackupRepositoryHasPageBlobTypeAlarm(br));
            }

            // OK is written only after every check and the optional alarm have passed.
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATE.OK));
            // only for allocated
            if (br.isAllocatedRepository()) {
                repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), new UpdateRepositoryStateRequest(br, STATE.OK, br.getStateInfo().getAttached()));
            }

            alerter.eventInfo(SOURCE.BACKUP, new BackupRepositoryUpdatedEvent(br, operation.getDurationSeconds()).setTransient(silent));
        } finally {
            // Unregisters even on failure; operation is null if the detached or bucket checks
            // threw.
            operationService.unregister(operation);
        }
    }

    /**
     * Tries the primary type once; on LockServiceException it retries with the fallback, unless
     * both types are equal, in which case the original exception is rethrown. A failed fallback
     * attempt propagates as is.
     */
    private Pair<LockContainer, DISCOVERY_TYPE> lockForDiscovery(BackupRepository br, DISCOVERY_TYPE discoveryPrimaryType, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType)
            throws LockServiceException, BackupServiceException {

        DISCOVERY_TYPE discoveryType = discoveryPrimaryType;
        LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.discovery"));
        LockContainer lock;
        try {
            lock = lock(br, owner, discoveryType);
        } catch (LockServiceException e) {
            if (discoveryPrimaryType == discoveryFallbackType) {
                throw e;
            }
            discoveryType = discoveryFallbackType;
            lock = lock(br, owner, discoveryType);
        }
        return new ImmutablePair<>(lock, discoveryType);
    }

    private LockContainer lock(BackupRepository br, LockOwner owner, DISCOVERY_TYPE discoveryType)
            throws LockServiceException, BackupServiceException {

        LockContainer lock;
        // FULL takes an exclusive lock; REFRESH takes a shared one, so several refreshes can run
        // together but not alongside a full discovery.
        switch (discoveryType) {
            case FULL:
                lock = lockExclusively(br, owner, LOCK_REASON.DISCOVER_BACKUP_REPOSITORY);
                break;
            case REFRESH:
                lock = lockShared(br, owner, LOCK_REASON.REFRESH_BACKUP_REPOSITORY);
                break;
            default:
                // Any other discovery type is rejected before a lock is attempted.
                throw new FeatureNotSupportedException("discovery type not supported: " + discoveryType);
        }
        return lock;
    }
}
