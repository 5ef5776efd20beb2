/*
 * Detaches one tape library as a Spring component. run reloads the library, takes an exclusive
 * lock and registers a unique operation keyed by the library's inventory id. It marks the library
 * updating, delegates the work to the inherited detachTapeLibrary, then records the library as not
 * attached and in OK state, reporting progress 0, 20, 80 and 100 along the way. One catch block
 * sorts failures into a busy error, a quiet return, or error handling that ends in a thrown
 * exception. The finally block is entered on every exit path, including early returns, and
 * unregisters the operation, unlocks and removes the queued operation.
 */
package com.company.product.services.tape.device.library.core.operation;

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
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError223;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.TapeLibraryDetachedEvent;
import com.company.product.services.tape.device.library.core.event.TapeLibraryUpdateStartedEvent;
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
 * Detach storage device (tape library) operation. The amount of progress is 100 and it is splitted as follows
 * <ul>
 * <li>20% - attempts to get lock, register operation and mark the device as updating</li>
 * <li>80% - device detach procedure is in progress</li>
 * </ul>
 */
@Component("DetachTapeLibraryOperation")
public class DetachTapeLibraryOperation extends AbstractTapeLibraryOperation {

    /**
     * The general behavior of the method is the following
     *
     * <ul>
     * <li>tries to lock storage device in exclusive mode with reason
     * {@link com.company.product.services.util.lock.LockingConstants.LOCK_REASON LOCK_REASON#DETACH}</li>
     * <li>marks storage device with status {@link com.company.product.services.tape.device.core.model.StateInfo.STATUS#UPDATING}</li>
     * <li>detaches storage device (and sets it as not attached)</li>
     * <li>sets {@link Stateful.STATE#OK} state to the storage device<br/>
     * In case of error thrown:<br/>
     * <ul>
     * <li>sets state of the storage device to {@link Stateful.STATE#INACCESSIBLE} if it was locked</li>
     * <li>alarms the error</li>
     * </ul>
     * </li>
     *
     * <li>releases the lock on the storage device and unregister operation</li>
     * </ul>
     *
     * @param request
     *            contains data required to make device detach
     *
     *
     * @see com.company.product.services.util.lock.LockingConstants.LOCK_REASON
     * @see Stateful.STATE
     * @see com.company.product.services.tape.device.core.model.StateInfo.STATUS
     */
    public void run(DetachTapeLibraryRequest request) throws TapeLibraryServiceException {
        // Declared outside the try so the catch block can tell whether locking was reached (null
        // means lockExclusive never returned) and the finally block can release whatever was
        // obtained.
        LockContainer finalLocks = null;
        Operation operation = null;
        // Set before the try because the catch and finally blocks also use this variable; it is
        // reloaded again once the lock is held, so the attached flag is read from current data.
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        try {
            DateTime startDate = DatetimeUtils.getCurrentDatetime();

            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.starts", request.getInitiator(),
                    request.isSilent(), StringUtils.toString(library));

            finalLocks = tapeLibraryOperationService.lockExclusive(library,
                    tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.detach.lock.owner")),
                    LockingConstants.LOCK_REASON.DETACH);
            // Execution continues only if the locks were granted; a LockServiceException raised at
            // this point with ungranted locks is what the catch block classifies as cannotLock.
            LockUtils.assertLocked(finalLocks);
            library = gr.reattach(library);

            // Already detached: nothing is registered and no progress is reported, but the finally
            // block still unlocks and removes the queued operation.
            if (!library.getStateInfo().getAttached()) {
                return;
            }

            // Silent requests pass no start event to the listener.
            ProgressListener pl = getProgressListener(request.isSilent() ? null : new TapeLibraryUpdateStartedEvent(library),
                    library, PlatformEventConstants.TYPE.EVENT);
            pl.report(0);

            operation = new Operation(Lang.get("services.tape.library.detach.operation", library.getName()), pl);
            // Registered only after locking; an operation already registered for the same
            // inventory id raises DuplicateOperationException, which the catch block treats as
            // cannotRegister.
            operationService.registerUnique(InventoryTypeService.toVid(library), operation);

            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);
            pl.report(20);

            // The inherited detach gets the listener itself, not a withSpan view as discovery
            // does.
            detachTapeLibrary(library, pl);

            // The attached flag is cleared only after detachTapeLibrary returns, so a failure
            // there leaves the library marked attached but set INACCESSIBLE by the catch block.
            tapeLibraryService.setAttached(library, false, request.getDetachReason());
            pl.report(80);

            tapeLibraryService.setState(library, Stateful.STATE.OK);
            library = gr.reattach(library);
            pl.report(100);

            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeLibraryDetachedEvent(library, operation.getDurationSeconds()).setTransient(request.isSilent()));
            // Besides the detached event, each successful detach raises a warning alarm; both are
            // transient for silent requests.
            alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError223(library).setTransient(request.isSilent()));

            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.finished", request.getInitiator(),
                    request.isSilent(),
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), library.toShortString());
            // Runs after the library is already detached and OK; a failure here still reaches the
            // catch block, which then sets the library INACCESSIBLE.
            tapeCartridgeService.checkUnscannedCartridges();
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library), "services.tape.library.detach.failed", Utils.getDescription(t));
            alerter.error(t);

            boolean cannotRegister = t instanceof DuplicateOperationException;
            // Example: if lockExclusive returns a container whose notGranted is true and a
            // LockServiceException follows, cannotLock is true. A DuplicateOperationException from
            // registration gives cannotRegister instead, with finalLocks already set.
            boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && t instanceof LockServiceException;

            // A lock failure without the skip flag becomes a busy error naming the library; the
            // original throwable is not wrapped, and no state change or alarm follows.
            if (cannotLock && !request.isSkipOnLockFail()) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", library.getName()));
            }
            // With the skip flag, lock and registration failures both end quietly; a registration
            // failure without the flag continues to the alarm handling below.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }

            // The library is marked INACCESSIBLE only when lockExclusive returned and the failure
            // was not a registration collision.
            if (finalLocks != null && !(t instanceof DuplicateOperationException)) {
                tapeLibraryService.setState(library, Stateful.STATE.INACCESSIBLE);
            }

            boolean silent = request.isSilent();
            AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
            // Error details are looked up for the DETACH action; only an EventError179 or
            // EventError184 alarm from this response is raised here.
            ErrorInfoResponse response = getErrorInfo(t, null, library, null, null, null, ErrorInfoRequest.ACTION.DETACH);

            if (response.getAlarm() instanceof EventError179 || response.getAlarm() instanceof EventError184) {
                alerter.alarmError(EventConstants.SOURCE.TAPE, response.getAlarm());
            }

            // Silence comes either from the request or from a silent TapeLibraryServiceException
            // thrown during the detach.
            boolean keepSilence = silent || (t instanceof TapeLibraryServiceException && ((TapeLibraryServiceException) t).isSilent());

            // Only the ALARM target is handled. For any other target, a non-silent failure throws
            // FeatureNotSupportedException, which replaces the original error, while a silent one
            // falls through to the wrap below.
            switch (preferredErrorTarget) {
                case ALARM:
                    createAlarmDetach(library, t, keepSilence);
                    break;
                default:
                    if (!keepSilence) {
                        throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
                    }
            }

            throw new TapeLibraryServiceException(t);
        } finally {
            // The operation is still null when the failure came before registration.
            operationService.unregister(operation);

            lockService.unlock(finalLocks);
            tapeLibraryOperationService.removeQueueOperation(library);
        }
    }
}
