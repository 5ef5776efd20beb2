/*
 * Attaches a tape library while holding an exclusive lock, choosing create, edit or plain attach
 * from the library's pending change status, and reports progress, log lines and events. run locks
 * and reloads the library and returns after setting state OK if it is already attached with no
 * critical changes. Otherwise it registers a unique operation, rejects duplicates, marks the
 * library UPDATING, detaches old data and runs the chosen step before finalizing and raising the
 * attached event. On failure it may remove cartridges, then ends quietly, raises a busy error, or
 * sets INACCESSIBLE and routes the error to an alert or alarm before rethrowing.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.TapeLibraryAttachedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDuplicateException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * gr, alerter, lockService, operationService and the other collaborators used below are not
 * declared here; they are inherited from the base operation class.
 */
@Component("AttachTapeLibraryOperation")
public class AttachTapeLibraryOperation extends AbstractTapeLibraryOperation {

    public void run(AttachTapeLibraryRequest request) throws TapeLibraryServiceException {
        // Stays null until the lock call returns. The catch reads it to recognise lock failures
        // and to decide on INACCESSIBLE, and finally unlocks whatever it holds.
        LockContainer finalLocks = null;
        Operation operation = null;
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        // Starts as ATTACH so failures before the switch are reported as attach errors; the switch
        // overwrites it with the step actually tried.
        ErrorInfoRequest.ACTION action = ErrorInfoRequest.ACTION.ATTACH;
        try {
            DateTime startDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(Options.prefixedBy(library),
                    "services.tape.library.attach.starts",
                    request.getInitiator(),
                    request.isSilent(),
                    library.getStateInfo().getChangeStatus(),
                    StringUtils.toString(library));
            // lock entities in order to prevent concurrent modifications
            finalLocks = tapeLibraryOperationService.lockExclusive(library,
                    tapeLibraryOperationService.toLockOwner(
                            Lang.get("services.tape.library.attach.lock.owner")),
                    LockingConstants.LOCK_REASON.ATTACH);
            // Checked before the library is reloaded and any state is written.
            LockUtils.assertLocked(finalLocks);
            // refresh the library now that it is locked
            library = gr.reattach(library);
            // already attached without critical changes: only mark the state as OK
            if (library.getStateInfo().getAttached() && !tapeLibraryService.areCriticalChanges(library)) {
                // Returning here still runs the finally block, so the physical detach, cleanup and
                // unlock are attempted on this short path too.
                tapeLibraryService.setState(library, Stateful.STATE.OK);
                return;
            }
            // A silent request passes no start event, but a progress listener is still created and
            // driven from 0 to 100.
            ProgressListener pl = getProgressListener(
                    request.isSilent() ? null : new TapeLibraryUpdateStartedEvent(library),
                    library, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);
            operation = new Operation(Lang.get("services.tape.library.attach.operation", library.getName()), pl);
            // Registration is keyed by the library's inventory id; the catch treats a
            // DuplicateOperationException as cannotRegister.
            operationService.registerUnique(InventoryTypeService.toVid(library), operation);
            // check for duplications
            if (tapeLibraryService.isDuplicated(library)) {
                // Checked after locking but before the status becomes UPDATING; because the locks
                // are held by now, the catch will mark the library INACCESSIBLE.
                throw new TapeLibraryDuplicateException(Lang.get("services.tape.library.duplication"));
            }
            // do update
            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);
            // Reloaded after setStatus so the attached flag and change status read below come from
            // the current entity.
            library = gr.reattach(library);
            // detach errors are only logged
            try {
                if (library.getStateInfo().getAttached()) {
                    alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.before.edit");
                    // so detach current library data when attached
                    detachTapeLibrary(library, null);
                }
            } catch (Throwable t) {
                // A failed detach is only logged at info level, and the attach carries on with the
                // same library.
                alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.failed2", Utils.getMessage(t));
            }
            pl.report(10);

            // Each branch gets a listener spanning 10 to 90, between the 10 reported above and the
            // 95 after. CHANGE_PENDING and NONE run the same attach step and differ only in the
            // action later used for error reporting.
            switch (library.getStateInfo().getChangeStatus()) {
                case CREATE_PENDING:
                case RECREATE_PENDING:
                    action = ErrorInfoRequest.ACTION.CREATE;
                    addTapeLibrary(library, pl.withSpan(10, 90));
                    break;
                case CHANGE_PENDING:
                    action = ErrorInfoRequest.ACTION.EDIT;
                    attachTapeLibrary(library, pl.withSpan(10, 90), request.isUseDesiredValues());
                    break;
                case NONE:
                    action = ErrorInfoRequest.ACTION.ATTACH;
                    attachTapeLibrary(library, pl.withSpan(10, 90), request.isUseDesiredValues());
                    break;
                default:
                    // Any other change status lands in the catch below and is reported with the
                    // default ATTACH action.
                    throw new FeatureNotSupportedException("unsupported status "
                            + library.getStateInfo().getChangeStatus());
            }
            pl.report(95);
            // finish operation
            library = tapeLibraryService.updateAfterAttachSuccessfully(library);
            alerter.clearAlarmsByLRParam(library.getId(),
                    ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid());
            // check for unscanned cartridges
            tapeCartridgeService.checkUnscannedCartridges();
            // finish
            pl.report(100);
            // The event is transient when the request is silent and carries the operation's own
            // duration. The log below measures from startDate, which also covers the wait for the
            // lock.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryAttachedEvent(library,
                    operation.getDurationSeconds()).setTransient(request.isSilent()));
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(library));
        } catch (Throwable t) {
            // The cleaning exception's raw message is logged; every other throwable goes through
            // Utils.getDescription.
            if (t instanceof TapeDriveRequireCleaningException) {
                alerter.l7error(Options.prefixedBy(library), "services.tape.library.attach.failed", t.getMessage());
            } else {
                alerter.l7error(Options.prefixedBy(library), "services.tape.library.attach.failed", Utils.getDescription(t));
            }
            alerter.error(t);
            // if skipped due to lock then don't update status, just inform
            final boolean cannotRegister = (t instanceof DuplicateOperationException);
            // locking failed or the lock was not granted
            final boolean cannotLock = (finalLocks == null || finalLocks.notGranted())
                    && t instanceof LockServiceException;
            // Cartridges are removed only for a failed create or recreate, using the request's
            // library object rather than the reattached one. A failure here is logged and does not
            // hide the original error.
            if (StateInfo.CHANGE_STATUS.CREATE_PENDING == library.getStateInfo().getChangeStatus()
                    || StateInfo.CHANGE_STATUS.RECREATE_PENDING == library.getStateInfo().getChangeStatus()) {
                try {
                    tapeCartridgeService.removeCartridges(request.getTapeLibrary());
                } catch (Throwable t2) {
                    alerter.error(t2);
                }
            }
            // device is busy and the request does not allow skipping
            if (cannotLock && !request.isSkipOnLockFail()) {
                // The lock was not obtained and the request does not allow skipping, so a busy
                // error replaces the original throwable.
                throw new TapeLibraryServiceException(
                        Lang.get("services.tape.device.is.busy", library.getName()));
            }
            // cannotLock needs both no granted locks and a LockServiceException; cannotRegister
            // needs a DuplicateOperationException. With skipOnLockFail, either one ends the run
            // quietly with no status change and no rethrow. A refused registration without
            // skipOnLockFail falls through to the reporting below.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            } else {
                // in case of operation fail, set tape state down
                if (finalLocks != null && !(t instanceof DuplicateOperationException)) {
                    // Only once locks were taken, and never for a refused registration; a
                    // duplicate library found after locking therefore leaves the library
                    // INACCESSIBLE.
                    tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);
                }
                // report state if needed
                StateInfo.CHANGE_STATUS changeStatus = library.getStateInfo().getChangeStatus();
                boolean silent = request.isSilent();
                AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
                // Silence comes either from the request or from a TapeLibraryServiceException
                // flagged silent.
                boolean keepSilence = silent
                        || (t instanceof TapeLibraryServiceException
                        && ((TapeLibraryServiceException) t).isSilent());
                switch (preferredErrorTarget) {
                    case ALERT:
                        if (!keepSilence) {
                            // For a drive that needs cleaning, the drive from the exception is
                            // also passed to getErrorInfo as the cartridge container argument.
                            if (t instanceof TapeDriveRequireCleaningException) {
                                TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
                                ErrorInfoResponse response = getErrorInfo(t, null,
                                        library, (TapeLibraryCartridgeContainer) exception.getDrive(), null, null, action);
                                createAlert(library, changeStatus, response.getAlert());
                            } else {
                                ErrorInfoResponse response = getErrorInfo(t, null,
                                        library, null, null, null, action);
                                createAlert(library, changeStatus, response.getAlert());
                            }
                        }
                        break;
                    case ALARM:
                        // Alarms for a drive that needs cleaning are raised regardless of
                        // keepSilence; other failures pass keepSilence on to createAlarmAttach.
                        if (t instanceof TapeDriveRequireCleaningException) {
                            TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
                            ErrorInfoResponse response = getErrorInfo(t, null,
                                    library, (TapeLibraryCartridgeContainer) exception.getDrive(), null, null, action);
                            alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
                        } else {
                            ErrorInfoResponse response = getErrorInfo(t, null,
                                    library, null, null, null, action);
                            createAlarmAttach(library, response.getReasonText(), keepSilence);
                        }
                        break;
                    default:
                        // An unknown target on a non-silent run throws
                        // FeatureNotSupportedException here, replacing the wrapped rethrow below.
                        if (!keepSilence) {
                            throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
                        }
                }
                // Reached for ALERT, ALARM and silent unknown targets, with the original throwable
                // kept as the cause.
                throw new TapeLibraryServiceException(t);
            }
        } finally {
            // Runs on success, early return and failure alike; a failed physical detach is logged
            // and does not stop the cleanup that follows.
            try {
                // always detach the physical tape library
                doDetachPhysicalTapeLibrary(library, null);
            } catch (Throwable t) {
                alerter.l7error(Options.prefixedBy(library), "services.tape.library.detach.failed", Utils.getDescription(t));
            }
            // resolve cartridges without a device reference
            try {
                // Errors here are only logged, so the operation is still unregistered and the
                // locks released.
                tapeCartridgeService.resolveNonDeviceRef();
            } catch (Throwable t) {
                alerter.error(t);
            }
            // any case should unregister operation and unlock resources
            operationService.unregister(operation);
            // Receives null when the run failed before the lock call returned; the operation
            // passed to unregister above is likewise null when the run ended before registration.
            lockService.unlock(finalLocks);
            tapeLibraryOperationService.removeQueueOperation(library);
        }
    }
}
