/*
 * Repairs a single backup object in a given repository. run locks the repository exclusively and
 * calls doRepairBackupObject, which registers a unique operation under the object's vid, sets the
 * REPAIRING status, refreshes transporter info, asks the discovery service to repair, then
 * refreshes the object and resets its status. handleError turns a non-OK repair result into an
 * alarm, a failure event and an exception. When run fails after it has been granted the lock, it
 * resets the status to NONE, and the lock is released in a finally block.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairBackupObjectRequest;
import com.company.product.services.backup.core.event.BackupObjectRepairFailedEvent;
import com.company.product.services.backup.core.event.BackupObjectRepairStartedEvent;
import com.company.product.services.backup.core.event.BackupObjectRepairSuccessEvent;
import com.company.product.services.backup.core.event.EventError290;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.RepairBackupObjectOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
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

@Component("RunRepairBackupObjectOperation")
public class RunRepairBackupObjectOperation extends AbstractRepositoryDiscoveryOperation {

    public void run(RepairBackupObjectRequest request) throws BackupServiceException {
        LockContainer lock = null;
        BackupObject bo = gr.reattach(request.getBo());
        BackupRepository br = gr.reattach(request.getBr());
        boolean silent = request.isSilent();
        AbstractRequest.INITIATOR initiator = request.getInitiator();
        try {
            alerter.l7info("services.backup.repo.repair.bo.start", request.getInitiator(), silent, String.valueOf(br),
                           String.valueOf(bo), String.valueOf(request));
            lock = lockExclusively(br,
                                   toLockOwner(Lang.get("services.backup.repo.lock.bo.repair")),
                                   LockingConstants.LOCK_REASON.REPAIR_BACKUP_OBJECT);
            br = gr.reattach(br); // re-attach after getting the lock
            bo = gr.reattach(bo);
            doRepairBackupObject(br, bo, request.isDeleteNonRecoverableObject(), silent, initiator);
        } catch (Throwable t) {
            try {
                // doRepairBackupObject has no catch, so a DuplicateOperationException from
                // registration arrives unwrapped. Unlike the verification operation, cannotLock
                // tests the throwable itself rather than its root cause, so a wrapped
                // LockServiceException does not count as a lock failure.
                final boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
                final boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
                if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                    return;
                }
                // The status is reset whenever a lock was obtained, including after a duplicate
                // registration that the request did not ask to skip.
                if (lock != null) {
                    // we have a lock, but something went wrong
                    try {
                        backupObjectService.updateBackupObjectStatus(bo, BackupObjectStateInfo.STATUS.NONE);
                    } catch (BackupObjectServiceException e) {
                        alerter.error(e);
                    }
                }
            } catch (Exception e) {
                alerter.error(e);
            }
            // No failure alarm is raised here; the repair-specific alarm comes only from
            // handleError.
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRepairBackupObject(BackupRepository br, BackupObject bo, boolean deleteNonRecoverableObject,
                                      boolean silent, final AbstractRequest.INITIATOR initiator) throws BackupServiceException,
                                                                                        BackupDiscoveryServiceException,
                                                                                        DuplicateOperationException,
                                                                                        BackupObjectServiceException {
        Operation operation = null;
        try {
            // Unlike verification, the listener is built for EVENT-type events.
            ProgressListener pl = getProgressListener(silent ? null : new BackupObjectRepairStartedEvent(br, bo), bo, PlatformEventConstants.TYPE.EVENT);
            operation = new RepairBackupObjectOperation(Lang.get("services.backup.operation.bo.repair", bo.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(bo), operation);
            backupObjectService.updateBackupObjectStatus(bo, BackupObjectStateInfo.STATUS.REPAIRING);
            // Progress reaches 10 after registration and the status change, and 30 after the
            // transporter refresh. The repair's own progress is confined to the 30 to 80 range,
            // and 100 is reported only after success.
            pl.report(10);
            refreshTransporterInfo(br, initiator);
            pl.report(30);
            RepositoryCallResponse response = backupDiscoveryService.repairBackupObject(br, bo,
                                                                                        deleteNonRecoverableObject,
                                                                                        pl.withSpan(30, 80));
            // Throws for any result other than OK, so the object refresh, status reset and success
            // event run only after a successful repair. After a failure, run's catch block resets
            // the status.
            handleError(response, br, bo, operation.getDurationSeconds(), silent);
            backupDiscoveryService.refreshBackupObject(br, bo);
            backupObjectService.updateBackupObjectStatus(bo, BackupObjectStateInfo.STATUS.NONE);
            alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                              new BackupObjectRepairSuccessEvent(br, bo, operation.getDurationSeconds())
                                      .setTransient(silent));
            pl.report(100);
        } finally {
            // Unregisters on every exit, even when operation is still null.
            operationService.unregister(operation);
        }
    }

    /**
     * Handles the repair response. <br>
     * On success, clears earlier repair alarms of the repository; otherwise raises the repair alarm and the
     * failure event and throws.
     *
     * @param response
     * @param bo
     * @throws BackupServiceException
     */
    private void handleError(RepositoryCallResponse response, BackupRepository br, BackupObject bo, int durationSecond,
                             boolean silent) throws BackupServiceException {
        // A successful repair clears earlier EventError290 alarms for the repository.
        if (response.getResult().equals(REPOSITORY_RESULT.OK)) {
            alerter.clearAlarmsForItem(br, EventError290.class);
        } else { // repair failed
            alerter.alarmError(EventConstants.SOURCE.BACKUP,
                               new EventError290(br, bo)
                                       .setTransient(silent));
            alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                              new BackupObjectRepairFailedEvent(br, bo, durationSecond)
                                      .setTransient(silent));
            // The message is the result's string form, and the exception's silent flag follows the
            // request. run wraps it once more.
            throw new BackupServiceException(response.getResult() + "").setSilent(silent);
        }
    }

}
