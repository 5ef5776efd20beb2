/*
 * Runs the space reclaim repair under an exclusive REPAIR lock, with
 * removeRepositoryMetadataBackup as a separate locked step. run reattaches the repository, takes
 * the lock, reattaches again and calls doRepairSpaceReclaim, which registers a unique maintenance
 * operation, marks the repository REPAIRING, refreshes transporter info and calls
 * backupDiscoveryService.repairSpaceReclaim; on OK it rediscovers the repository and sends a
 * success event, otherwise a failed event and an exception. Status goes back to NONE and the
 * operation is unregistered in every case, before run releases the lock.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.event.BackupRepositoryRepairFailedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairSuccessEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Repairs a repository whose space reclaim was interrupted and left it shifted: the plugin brings
 * the data back in line with the metadata, keeping a backup of the metadata until the result is
 * verified. Verification then either removes that backup or reverts the metadata to it (the
 * revert is inherited).
 */
@Component("RunSpaceReclaimRepairOperation")
public class RunSpaceReclaimRepairOperation extends AbstractRepositoryDiscoveryOperation {

    public void run(RepairSpaceReclaimRequest request) throws BackupServiceException {
        LockContainer lock = null;
        // Reattached before the try, so a failure here is neither wrapped nor subject to the
        // skip-on-lock-fail check.
        BackupRepository br = gr.reattach(request.getBr());
        boolean silent = request.isSilent();
        try {
            // The start message records the initiator, the silent flag and the repository's string
            // form.
            alerter.l7info("services.backup.repo.repair.space.reclaim.start", request.getInitiator(), silent, String.valueOf(br));
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.br.repair")), LockingConstants.LOCK_REASON.REPAIR);
            // re-attach after getting the lock
            br = gr.reattach(br);
            doRepairSpaceReclaim(br, silent, request.getInitiator());
        } catch (Throwable t) {
            // True when the deepest cause is a DuplicateOperationException, as can come from
            // registering the unique operation.
            final boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
            // Counts only when no lock was granted and the throwable itself is a
            // LockServiceException.
            final boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
            // With isSkipOnLockFail these two cases return quietly; every other failure is wrapped
            // and thrown.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }
            throw new BackupServiceException(t);
        } finally {
            // Unlocks after doRepairSpaceReclaim's finally has already reset the status and
            // unregistered the operation.
            lockService.unlock(lock);
        }
    }

    /**
     * Drops the metadata backup the repair kept, once the repaired repository was verified.
     */
    public void removeRepositoryMetadataBackup(BackupRepository br) throws BackupServiceException {
        // Null until the lock is granted; the finally block hands it to unlock in every case.
        LockContainer lock = null;
        try {
            alerter.l7info("services.backup.repo.remove.metadata.backup.start", br.getName());
            // The caller's repository object is locked before any reattach, unlike run, which
            // reattaches both before and after locking.
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.remove.metadata.backup")), LockingConstants.LOCK_REASON.REPAIR);
            // The reattached copy, not the caller's object, goes to the plugin and to the alert
            // text.
            BackupRepository localBr = gr.reattach(br);
            RepositoryCallResponse response = backupDiscoveryService.removeRepositoryMetadataBackup(localBr);
            if (!REPOSITORY_RESULT.OK.equals(response.getResult())) {
                // A non-OK result becomes an exception with the alert text as message; the catch
                // below wraps it once more, so callers find it as the cause.
                throw new BackupServiceException(getRepositoryResponseAlertText(localBr, response));
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRepairSpaceReclaim(BackupRepository br, boolean silent, AbstractRequest.INITIATOR initiator) throws Exception {
        Operation operation = null;
        try {
            // The listener is built without a parent and reports as an EVENT-type progress for the
            // repository.
            ProgressListener pl = getProgressListener(null, br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new MaintenanceOperation(Lang.get("services.backup.operation.br.repair", br.getName()), pl);
            // Registration precedes the status change, so a duplicate registration throws before
            // REPAIRING is set, while the finally block still writes NONE.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br).setStatus(StateInfo.STATUS.REPAIRING));
            pl.report(10);
            refreshTransporterInfo(br, initiator);
            // Progress runs 10 after REPAIRING, 30 after the transporter refresh, 30 to 80 during
            // the plugin call, and 100 on success.
            pl.report(30);
            RepositoryCallResponse response = backupDiscoveryService.repairSpaceReclaim(br, pl.withSpan(30, 80));
            // Any result other than OK is a failure; the silent flag makes the failed event
            // transient and marks the thrown exception silent.
            if (!REPOSITORY_RESULT.OK.equals(response.getResult())) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                    new BackupRepositoryRepairFailedEvent(br, operation.getDurationSeconds()).setTransient(silent));
                throw new BackupServiceException(String.valueOf(response.getResult())).setSilent(silent);
            }
            // The refresh reads the repository's consistency and interrupted-maintenance state again.
            backupDiscoveryService.discoverRefresh(br);
            // Unlike the full repair, no alarms are cleared before the success event; its duration
            // includes the refresh.
            alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                new BackupRepositoryRepairSuccessEvent(br, operation.getDurationSeconds()).setTransient(silent));
            pl.report(100);
        } finally {
            // A RepositoryServiceException from the reset is passed to alerter.error and
            // swallowed, so unregister still runs and the repair's own exception isn't replaced.
            try {
                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br).setStatus(StateInfo.STATUS.NONE));
            } catch (RepositoryServiceException e) {
                alerter.error(e);
            }
            operationService.unregister(operation);
        }
    }
}
