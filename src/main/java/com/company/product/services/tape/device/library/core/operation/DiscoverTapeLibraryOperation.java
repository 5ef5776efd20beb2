/*
 * Refreshes the stored data of one tape library. run picks full or partial discovery, takes an
 * exclusive lock for a full discovery and a shared lock otherwise, and registers a unique
 * operation. It marks the library updating, hands the 10 to 90 progress band to the inherited
 * discoverTapeLibrary, then clears the library's alarms, sets it OK and checks unscanned
 * cartridges. Requests not started by a user are skipped with an info message when the library is
 * busy with a job run or cartridge scanning. Other errors, except lock and registration failures,
 * set the library INACCESSIBLE and raise an alarm chosen from the root cause or from getErrorInfo
 * before a TapeLibraryServiceException is thrown; finally resolves non-device references,
 * unregisters and unlocks, each step guarded on its own.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError218;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError231;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateFailedAlarm;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdatedEvent;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDetachedException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDuplicateException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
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
 * <p>
 * An attempt to refresh the data of attached tape library will be performed as follows<br/>
 * <ul>
 * <li>it obtains exclusive lock to the tape library for a full discovery and shared lock otherwise</li>
 * <li>refreshes the inventory of the tape library</li>
 * <li>calls scanner to check the contents of the unscanned tape cartridges</li>
 * </ul>
 *
 * <p/>
 *
 * The main steps of the progress are:
 * <ul>
 * <li>10% - operation registration, lock attempting and storage device status updating</li>
 * <li>10-90% - operation of discovery</li>
 * <li>100% - discovery finished</li>
 * </ul>
 */
@Component("DiscoverTapeLibraryOperation")
public class DiscoverTapeLibraryOperation extends AbstractTapeLibraryOperation {
    /**
     * The request's type, job, initiator, silent flag and ignoreDetached flag steer the steps. The
     * method returns normally on success and also on the busy skip and the quiet lock or
     * registration failure paths.
     */
    public void run(DiscoverTapeLibraryRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        LockContainer finalLocks = null;
        Operation operation = null;

        try {
            DateTime startDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discovery.starts", request.getType(),
                    request.getInitiator(), StringUtils.toString(library));
            // Example: a FULL request on a library where canDoFullRefresh is false is logged and
            // downgraded, so it takes a shared lock and passes false to discoverTapeLibrary.
            boolean isFullDiscover = DiscoverTapeLibraryRequest.TYPE.FULL == request.getType();
            if (isFullDiscover && !tapeLibraryOperationService.canDoFullRefresh(library)) {
                alerter.l7info(Options.prefixedBy(library), "services.tape.library.discovery.change.refresh.type");
                isFullDiscover = false;
            }

            // A job-driven discovery locks with the reason derived from its job; otherwise the
            // tape-device refresh reason is used.
            LockingConstants.LOCK_REASON lockReason = request.getJob() != null ? tapeService.getLockReason(request.getJob())
                    : LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE;

            if (isFullDiscover) {
                finalLocks = tapeLibraryOperationService.lockExclusive(library,
                        tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.discovery.lock.owner")),
                        lockReason);
                LockUtils.assertLocked(finalLocks);
            } else {
                // The shared lock is not asserted yet, so the busy check below can inspect the
                // grant result first.
                finalLocks = tapeLibraryOperationService.lockShared(library,
                        tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.discovery.lock.owner")),
                        lockReason);
            }

            // Applies only to requests not started by a user: when some locks were refused, the
            // current lock status decides whether to skip. User requests go straight to the
            // assertion below.
            if (!request.isUserInitiator() && !finalLocks.areAllGranted()) {
                String reason;
                // Held by a job run: the skip message gives the job-running reason and the method
                // returns without touching state or alarms; the finally block still unlocks.
                if (LockUtils.isLockedByJobRun(lockService.getLockedStatus(library))) {
                    reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(library)) ? Lang.get("services.tape.reason.job.running")
                            : Lang.get("services.tape.reason.cartridge.scanning");
                    alerter.info(Lang.get("services.tape.library.discovery.skipped", reason));
                    return;
                }
                // Held by cartridge scanning: the reason is chosen by reading the lock status
                // again, and the method likewise returns.
                if (TapeCartridgeService.isLockedByTapeScanning(lockService.getLockedStatus(library))) {
                    reason = LockUtils.isLockedByJobRun(lockService.getLockedStatus(library)) ? Lang.get("services.tape.reason.job.running")
                            : Lang.get("services.tape.reason.cartridge.scanning");
                    alerter.info(Lang.get("services.tape.library.discovery.skipped", reason));
                    return;
                }
            }

            // Reached by user requests, by exclusive locking, and by automatic requests whose lock
            // status matched neither busy case.
            LockUtils.assertLocked(finalLocks);
            library = gr.reattach(library);

            // A detached library is refused unless the request asks to ignore that; the exception
            // takes the normal error path and marks the library INACCESSIBLE.
            if (!request.isIgnoreDetached() && !library.getStateInfo().getAttached()) {
                throw new TapeLibraryDetachedException(Lang.get("services.tape.library.is.detached"));
            }

            ProgressListener pl = getProgressListener(request.isSilent() ? null : new TapeLibraryUpdateStartedEvent(library),
                    library, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);

            operation = new Operation(Lang.get("services.tape.library.discover.operation", library.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(library), operation);

            // Checked after registration, so a duplicated library still has its operation
            // unregistered in finally, and it too ends INACCESSIBLE with an alarm.
            if (tapeLibraryService.isDuplicated(library)) {
                throw new TapeLibraryDuplicateException(Lang.get("services.tape.library.duplication"));
            }

            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);
            library = gr.reattach(library);
            pl.report(10);

            // Discovery reports through a view of the listener covering the 10 to 90 band
            // described in the class comment.
            discoverTapeLibrary(library, isFullDiscover, pl.withSpan(10, 90));

            // Alarms tied to this library's id and the tape library type are cleared only after
            // discovery succeeds, so a failed refresh leaves earlier alarms in place.
            alerter.clearAlarmsByLRParam(library.getId(), ResourceConstants.TYPE.TAPE_LIBRARY.getTypeUuid());
            pl.report(100);

            // setState returns the updated library, and the updated event below reports that
            // instance.
            library = tapeLibraryService.setState(library, Stateful.STATE.OK);

            // Runs after the OK state is stored; a failure here still reaches the catch block and
            // turns the library INACCESSIBLE.
            tapeCartridgeService.checkUnscannedCartridges();

            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeLibraryUpdatedEvent(library, operation.getDurationSeconds()).setTransient(request.isSilent()));

            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discovery.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(library));
        } catch (Throwable t) {
            // For a drive that needs cleaning, the exception message itself is logged instead of
            // the generic description.
            String reason = t instanceof TapeDriveRequireCleaningException ? t.getMessage() : Utils.getDescription(t);
            alerter.l7error(Options.prefixedBy(library), "services.tape.library.discovery.failed", reason);
            alerter.error(t);

            boolean cannotRegister = t instanceof DuplicateOperationException;
            boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && t instanceof LockServiceException;

            // Unlike detach there is no skip flag: a lock or registration failure, as classified
            // above, returns without changing state, raising an alarm or throwing.
            if (cannotRegister || cannotLock) {
                return;
            }

            // Every other failure, including detached and duplicated libraries, marks the library
            // INACCESSIBLE before an alarm is chosen.
            tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);

            // The root cause is examined so that a cartridge-move failure wrapped in other
            // exceptions still gets its own alarm.
            Throwable rootException = Utils.getRootCause(t);

            if (rootException instanceof TapeLibraryMoveCartridgeException) {
                TapeLibraryMoveCartridgeException moveException = (TapeLibraryMoveCartridgeException) rootException;
                // A move exception carrying one of these alarm types has that alarm raised as is;
                // any other gets a generic update-failed alarm with its message. Either way the
                // method throws with the move message and skips getErrorInfo.
                if (moveException.getAlarm() instanceof EventError178 || moveException.getAlarm() instanceof EventError179
                        || moveException.getAlarm() instanceof EventError184 || moveException.getAlarm() instanceof EventError216
                        || moveException.getAlarm() instanceof EventError217 || moveException.getAlarm() instanceof EventError218
                        || moveException.getAlarm() instanceof EventError228 || moveException.getAlarm() instanceof EventError211) {
                    alerter.alarmError(EventConstants.SOURCE.TAPE, moveException.getAlarm());
                } else {
                    alerter.alarmError(EventConstants.SOURCE.TAPE,
                            new TapeLibraryUpdateFailedAlarm(library, moveException.getMessage()).setTransient(request.isSilent()));
                }
                throw new TapeLibraryServiceException(moveException.getMessage());
            }

            // Other errors are described by getErrorInfo for the REFRESH action, with the
            // request's job passed in.
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, null, null, null, ErrorInfoRequest.ACTION.REFRESH);

            // This list adds EventError257 and EventError231 to the move-exception list. Matching
            // alarms are raised unchanged; others become a generic update-failed alarm built from
            // the alert text.
            if (response.getAlarm() instanceof EventError178 || response.getAlarm() instanceof EventError179
                    || response.getAlarm() instanceof EventError184 || response.getAlarm() instanceof EventError216
                    || response.getAlarm() instanceof EventError217 || response.getAlarm() instanceof EventError218
                    || response.getAlarm() instanceof EventError228 || response.getAlarm() instanceof EventError257
                    || response.getAlarm() instanceof EventError231 || response.getAlarm() instanceof EventError211) {
                alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
            } else {
                alerter.alarmError(EventConstants.SOURCE.TAPE,
                        new TapeLibraryUpdateFailedAlarm(library, response.getAlert()).setTransient(request.isSilent()));
            }

            // The thrown exception carries the same alert text rather than the original throwable.
            throw new TapeLibraryServiceException(response.getAlert());
        } finally {
            // Each cleanup call has its own try, so a failure is only logged: it neither skips the
            // later steps nor replaces the exception or return already under way.
            try {
                tapeCartridgeService.resolveNonDeviceRef();
            } catch (Throwable t) {
                alerter.error(t);
            }

            try {
                // The operation is null when the failure or skip came before registration.
                operationService.unregister(operation);
            } catch (Throwable t) {
                alerter.error(t);
            }

            try {
                // Also reached after the busy skip, releasing whatever the shared or exclusive
                // lock call granted.
                lockService.unlock(finalLocks);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
