/*
 * Repairs a repository in two layers: run takes the exclusive REPAIR lock and reattaches, and
 * doRepairRepository registers a unique maintenance operation, marks the repository REPAIRING,
 * refreshes transporter info and calls backupDiscoveryService.repairRepository with the request's
 * three overwrite and delete options. On success the repository is rediscovered, four alarm types
 * are cleared and a success event is sent; on failure a failed event is sent and a
 * BackupServiceException thrown. The status returns to NONE and the operation is unregistered in
 * every case, and the lock is released last, in run's finally.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryRepairFailedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairSuccessEvent;
import com.company.product.services.backup.core.event.EventError250;
import com.company.product.services.backup.core.event.EventError251;
import com.company.product.services.backup.core.event.EventError47;
import com.company.product.services.backup.core.event.EventError52;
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
 * Repairs a repository with an immutable object lock that was found missing or corrupted: the
 * plugin rebuilds its metadata from the locked data, as the request's options say. The repository
 * is locked exclusively and shows REPAIRING meanwhile.
 */
@Component("RunRepairRepositoryOperation")
public class RunRepairRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    public void run(RepairBackupRepositoryRequest request) throws BackupServiceException {
        LockContainer lock = null;
        // Reattached before the try, so a failure here is neither wrapped nor subject to the
        // skip-on-lock-fail check.
        BackupRepository br = gr.reattach(request.getBr());
        boolean silent = request.isSilent();
        try {
            // The start message records the initiator, the silent flag and the string forms of
            // both repository and request.
            alerter.l7info("services.backup.repo.repair.br.start", request.getInitiator(), silent, String.valueOf(br), String.valueOf(request));
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.br.repair")), LockingConstants.LOCK_REASON.REPAIR);
            // re-attach after getting the lock
            br = gr.reattach(br);
            doRepairRepository(br, request, silent, request.getInitiator());
        } catch (Throwable t) {
            // True when the deepest cause is a DuplicateOperationException, as can come from
            // registering the unique operation; getRootCause finds it however deeply it is
            // wrapped.
            final boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
            // A lock failure counts only when no lock was granted and the throwable itself, not a
            // cause, is a LockServiceException.
            final boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
            // Only with isSkipOnLockFail do these two cases end quietly; any other failure, and
            // these two without the flag, is wrapped and thrown.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }
            throw new BackupServiceException(t);
        } finally {
            // Runs after doRepairRepository's own finally, so status reset and unregistering
            // happen while the exclusive lock is still held.
            lockService.unlock(lock);
        }
    }

    private void doRepairRepository(BackupRepository br, RepairBackupRepositoryRequest request, boolean silent,
                                    AbstractRequest.INITIATOR initiator) throws Exception {
        // Stays null if the listener or the operation can't be built, and the finally block passes
        // whatever it holds to unregister.
        Operation operation = null;
        try {
            ProgressListener pl = getProgressListener(null, br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new MaintenanceOperation(Lang.get("services.backup.operation.br.repair", br.getName()), pl);
            // Registration comes before the status change, so a duplicate registration throws
            // before REPAIRING is set; the finally block still resets the status to NONE.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br).setStatus(StateInfo.STATUS.REPAIRING));
            pl.report(10);
            // Progress runs 10 after REPAIRING is set, 30 after the transporter refresh, 30 to 80
            // during the plugin call, and 100 on success.
            refreshTransporterInfo(br, initiator);
            pl.report(30);
            RepositoryCallResponse response = backupDiscoveryService.repairRepository(br,
                request.isOverwriteRepositoryMetadata(),
                request.isOverwriteRecoveredBackupObject(),
                request.isDeleteNonRecoverableObject(),
                pl.withSpan(30, 80));
            // Any result other than OK is a failure; the failed event is sent before the throw,
            // and the silent flag makes that event transient and marks the exception silent.
            if (!REPOSITORY_RESULT.OK.equals(response.getResult())) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                    new BackupRepositoryRepairFailedEvent(br, operation.getDurationSeconds()).setTransient(silent));
                // The message is only the result's string form; run's catch then wraps this
                // exception again.
                throw new BackupServiceException(String.valueOf(response.getResult())).setSilent(silent);
            }
            // The repaired repository reports its state and space again; its corruption alarms go.
            backupDiscoveryService.discoverRefresh(br);
            alerter.clearAlarmsForItem(br, EventError47.class, EventError52.class, EventError250.class, EventError251.class);
            // The duration is read here, after the refresh and alarm clearing, so it covers those
            // steps too.
            alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                new BackupRepositoryRepairSuccessEvent(br, operation.getDurationSeconds()).setTransient(silent));
            pl.report(100);
        } finally {
            // resetStatus reports its own failure through the alerter instead of throwing, so a
            // failed reset neither replaces the repair's exception nor skips unregister.
            resetStatus(br);
            operationService.unregister(operation);
        }
    }

    /**
     * Puts the status back to NONE; a RepositoryServiceException is passed to alerter.error and
     * swallowed.
     */
    private void resetStatus(BackupRepository br) {
        try {
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br).setStatus(StateInfo.STATUS.NONE));
        } catch (RepositoryServiceException e) {
            alerter.error(e);
        }
    }
}
