/*
 * Detaches a backup repository and keeps its stored state consistent on success and on failure.
 * run takes an exclusive detach lock and calls doDetachRepository, which registers a unique
 * operation, marks the repository UPDATING, asks the discovery service to detach and then records
 * an OK state with the detach reason. On failure, run restores the repository state, raises an
 * alarm or rethrows according to the preferred error target, and in finally updates the federated
 * repository and releases the lock. runScheduledDetach checks pending changes, attachment and the
 * schedule flag, and stops dependent processes before calling run with the SCHEDULED reason.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryDetachedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.EventError42;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupRepositoryMountedFolderNotEmptyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.AttachDetachOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.stereotype.Component;

@Component ("DetachRepositoryOperation")
public class DetachRepositoryOperation extends AbstractRepositoryDiscoveryOperation {
    // Every failure leaves as a BackupServiceException, a FeatureNotSupportedException or a quiet
    // return; the lock is held from lockExclusively until the finally block.
    public void run (DetachBackupRepositoryRequest request) throws BackupServiceException {
        // Stays null when lockExclusively throws; the catch block relies on this to recognise a
        // lock failure and to skip the state revert.
        LockContainer lock = null;
        BackupRepository br = gr.reattach (request.getBr ());
        boolean silent = request.isSilent ();
        AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget ();
        try {
            alerter.l7info ("services.backup.repo.detach.start", request.getInitiator (), silent);
            lock = lockExclusively (br, toLockOwner (Lang.get ("services.backup.repo.lock.detach")), LockingConstants.LOCK_REASON.DETACH);
            br = gr.reattach (br);
            doDetachRepository (br, request.getDetachReason (), silent, request.getInitiator (), preferredErrorTarget);
        } catch (Throwable t) {
            // A quiet return is possible only when the request sets isSkipOnLockFail and either
            // the operation could not be registered or no lock was granted; the finally block
            // still runs.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            boolean cannotLock = (lock == null || lock.notGranted ()) && t instanceof LockServiceException;
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail ()) {
                return;
            }

            // in case of failure we have to revert the states of the repository
            if (lock != null && !(t instanceof DuplicateOperationException)) {
                try {
                    Stateful.STATE state = Stateful.STATE.INACCESSIBLE;
                    // Example: a SHARE_UNREACHABLE result is thrown as this exception, so the
                    // repository keeps br.getState () instead of becoming INACCESSIBLE.
                    if (t instanceof BackupRepositoryMountedFolderNotEmptyException) {
                        // the repository states is no longer inaccessible but instead failed for e.g "folder not empty"
                        state = br.getState ();
                    }

                    UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest (br, state);
                    repositoryService.updateRepositoryState (stateRequest);

                    // Allocated repositories also carry their state on the master tenant, so the
                    // revert is mirrored there just as the forward path mirrors UPDATING.
                    if (br.isAllocatedRepository ()) {
                        repositoryService.updateMasterRepositoryState (br.getMasterTenantVid (), stateRequest);
                    }
                } catch (RepositoryServiceException e) {
                    // A failed revert is only logged, so the original error is still reported
                    // below.
                    alerter.error (e);
                }
            }

            // errors are only transient when the request or the exception asks for silence
            boolean keepSilence = silent || (t instanceof BackupServiceException && ((BackupServiceException) t).isSilent ());
            // Only ALARM produces an alarm. Any other target throws FeatureNotSupportedException
            // in place of the original error, unless keepSilence holds; in that case control falls
            // through to the wrapping throw.
            switch (preferredErrorTarget) {
            case ALARM:
                createAlarm (request.isScheduleInitiator (), br, t, keepSilence);
                break;
            default:
                if (!keepSilence) {
                    throw new FeatureNotSupportedException ("unknown error target " + preferredErrorTarget);
                }
            }
            throw new BackupServiceException (t);
        } finally {
            // Runs on success, on failure and after the skip-on-lock-fail return.
            if (br.isFederatedRepositoryMember ()) {
                // update state after this operation on the corresponding federated repository
                updateFederatedRepositoryState (br);
            }
            // Unlocking comes after the federated update, so that update still runs while the lock
            // is held.
            lockService.unlock (lock);
        }
    }

    /**
     * create alarm for occurred exception
     */
    private void createAlarm (boolean scheduleInitiator, BackupRepository br, Throwable exception, boolean silent) {
        // Lock and busy failures from a scheduled run give an EventError96 warning without the
        // exception; every other case gives an EventError42 error that carries the exception.
        if (exception instanceof LockServiceException || exception instanceof BackupRepositoryBusyException) {
            if (scheduleInitiator) {
                alerter.alarmWarning (EventConstants.SOURCE.BACKUP, new EventError96 (br, BackupService.REPO_ACTION.DETACH).setTransient (silent));
            } else {
                alerter.alarmError (EventConstants.SOURCE.BACKUP, new EventError42 (br, exception).setTransient (silent));
            }
        } else {
            alerter.alarmError (EventConstants.SOURCE.BACKUP, new EventError42 (br, exception).setTransient (silent));
        }
    }

    /**
     * Detach the backup repository with a provided detach reason
     */
    private void doDetachRepository (BackupRepository br, StateInfo.DETACH_REASON detachReason, boolean silent, AbstractRequest.INITIATOR initiator, AbstractRequest.ERROR_TARGET preferredErrorTarget) throws BackupServiceException, DuplicateOperationException, RepositoryServiceException, BackupDiscoveryServiceException {
        // Stays null when the method returns early or fails before the operation is built; the
        // finally block unregisters whatever value it holds.
        Operation operation = null;
        try {
            Boolean attached = br.getStateInfo ().getAttached ();
            // An already detached repository returns before anything is registered or changed, so
            // run completes normally and no detached event is sent.
            if (!attached) {
                // silently skip already detached repositories
                return;
            }

            // In silent mode no start event is passed to the progress listener.
            ProgressListener pl = getProgressListener (silent ? null : new BackupRepositoryUpdateStartedEvent (br), br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new AttachDetachOperation (Lang.get ("services.backup.operation.detach", br.getName ()), pl);
            // Keyed by the repository vid; a second detach of the same repository fails here with
            // DuplicateOperationException, which run treats as cannotRegister.
            operationService.registerUnique (InventoryTypeService.toVid (br), operation);

            // mark the repository as updating
            UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest (br, StateInfo.STATUS.UPDATING);
            // UPDATING is written before the discovery call, so any later failure relies on run to
            // revert it.
            repositoryService.updateRepositoryState (stateRequest);
            // update remote state
            if (br.isAllocatedRepository ()) {
                repositoryService.updateMasterRepositoryState (br.getMasterTenantVid (), stateRequest);
            }
            // refresh transporter info
            refreshTransporterInfo (br, initiator);

            // Detach
            RepositoryCallResponse response = backupDiscoveryService.detach (br);

            REPOSITORY_RESULT repositoryResult = response.getResult ();
            if (repositoryResult != REPOSITORY_RESULT.OK) {
                boolean skipError = false;
                // Only TENANT_DISABLE and EXPORT_SYSTEM tolerate TRANSPORTER_UNAVAILABLE or OTHER.
                // For example, TRANSPORTER_UNAVAILABLE with reason USER throws the alert text,
                // while SHARE_UNREACHABLE throws for every reason.
                if (detachReason == StateInfo.DETACH_REASON.TENANT_DISABLE || detachReason == StateInfo.DETACH_REASON.EXPORT_SYSTEM) {
                    // on tenant disable / export system an unavailable transporter or other errors are ignored
                    if (repositoryResult == REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE) {
                        skipError = true;
                    } else if (repositoryResult == REPOSITORY_RESULT.OTHER) {
                        skipError = true;
                    }
                }

                if (!skipError) {
                    if (repositoryResult == REPOSITORY_RESULT.SHARE_UNREACHABLE) {
                        // This exception type makes run keep the current repository state rather
                        // than set INACCESSIBLE.
                        throw new BackupRepositoryMountedFolderNotEmptyException (Lang.get ("services.backup.br.detach.failed.mount.folder.not.empty"));
                    } else {
                        String alertText = getRepositoryResponseAlertText (br, response);
                        throw new BackupServiceException (alertText);
                    }
                }
            }

            // update the BR state
            UpdateRepositoryStateRequest repositoryStateRequest = new UpdateRepositoryStateRequest (br, Stateful.STATE.OK, false, detachReason);
            // Also reached when the error was skipped, so a tolerated failure still records the
            // repository as OK with the detach reason.
            repositoryService.updateRepositoryState (repositoryStateRequest);
            // update remote state when it's an allocated repository
            if (br.isAllocatedRepository ()) {
                repositoryService.updateMasterRepositoryState (br.getMasterTenantVid (), repositoryStateRequest);
            }
            // track detachments
            alerter.eventInfo (EventConstants.SOURCE.BACKUP, new BackupRepositoryDetachedEvent (br, operation.getDurationSeconds ()).setTransient (silent));

            // Only user-initiated detaches raise EventError83, and it is not marked transient even
            // in silent mode.
            if (detachReason == StateInfo.DETACH_REASON.USER) {
                alerter.alarmWarning (EventConstants.SOURCE.BACKUP, new EventError83 (br));
            }
        } finally {
            // Runs on every exit path, including the early return where operation is still null.
            operationService.unregister (operation);
        }
    }

    /**
     * Performs a scheduled detach if the repository is attached, has no pending create or import
     * and the detach schedule is enabled.
     */
    public void runScheduledDetach (BackupRepository br) throws BackupServiceException {
        try {
            br = gr.reattach (br);
            // A pending create or import ends the scheduled detach without any message.
            if (br.getStateInfo ().getChangeStatus ().createIsPending () || br.getStateInfo ().getChangeStatus ().importIsPending ()) {
                return;
            }

            if (!br.getStateInfo ().getAttached ()) {
                // silently skip already detached repositories
                return;
            }

            BackupRepositoryMaintenanceInfo shi = br.getMaintenanceInfo ();
            // When the desired detach schedule is off, only a warning is logged and nothing is
            // detached.
            boolean isEnabled = shi.getUseDetachScheduleDesired ();
            if (!isEnabled) {
                alerter.l7warn ("services.backup.no.schedule", br.getName ());
                return;
            }

            // stop dependent processes before detaching
            if (!stopAllDependentProcesses (br, AbstractRequest.INITIATOR.SCHEDULE, BackupService.REPO_ACTION.DETACH)) {
                throw new BackupRepositoryBusyException ();
            }

            // Silent mode, skip-on-lock-fail and the error target are not set here, so run uses
            // the request's defaults for them.
            DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest ().setDetachReason (StateInfo.DETACH_REASON.SCHEDULED).setBr (br).setInitiator (AbstractRequest.INITIATOR.SCHEDULE);
            // run wraps its own failures in BackupServiceException, so these reach the generic
            // catch and not the busy handler.
            run (request);
        } catch (BackupRepositoryBusyException e) {
            alerter.alarmWarning (EventConstants.SOURCE.BACKUP, new EventError96 (br, BackupService.REPO_ACTION.DETACH));
            throw new BackupServiceException (e);
        } catch (Throwable t) {
            throw new BackupServiceException (t);
        }

    }
}
