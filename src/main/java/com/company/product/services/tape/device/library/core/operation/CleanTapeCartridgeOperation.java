/*
 * Runs a cleaning cartridge through a library drive and then puts it back into a slot. The run
 * method resolves the cartridge, its library, its current container and the target drive,
 * registers a CLEAN activity operation with a progress listener, emits a started event, and then
 * locks the cartridge unless told to skip locking. A cartridge found in a slot is loaded into the
 * drive through the inherited load operation, marked CLEANING and left for five minutes. It is
 * then unloaded into a free slot with retries, and on success it is marked ONLINE and a succeeded
 * event is sent. Failures raise alarms, update the cartridge state, emit a failed event and are
 * rethrown, while the finally block unregisters the operation, clears the queued clean operation
 * and releases the locks.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryCleanCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryCleanCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryCleanCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("LibraryCleanTapeCartridgeOperation")
public class CleanTapeCartridgeOperation extends AbstractTapeLibraryOperation {

	@Autowired
	protected TapeDriveService tapeDriveService;

	public void run(CleanTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		TapeCartridge cartridge = null;
		TapeLibrary library = null;
		TapeLibraryDrive toDrive = null;
		TapeLibrarySlot freeSlot = null;

		LockContainer locks = null;
		// These lookups run before the try, so a failure here propagates as is, without the alarm,
		// failed event or finally cleanup below.
		cartridge = gr.reattach(request.getTapeCartridge());
		library = tapeLibraryService.getByAssignedCartridge(cartridge);
		TapeCartridgeContainer container = tapeLibraryService.getContainerByInsertedCartridge(cartridge);
		toDrive = tapeLibraryService.getDriveByIndex(library, request.getToDriveIndex(), false);

		TapeActivityOperation operation = null;
		String operationUuid = UUID.randomUUID().toString();
		try {
			alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.clean.starts", request.getInitiator(), StringUtils.toString(toDrive), StringUtils.toString(cartridge));

			ProgressListener progressListener = getProgressListener();

			operation = new TapeActivityOperation(operationUuid,
					Lang.get("services.tape.cartridge.clean.operation", StringUtils.toString(toDrive)), cartridge, TapeActivityOperation.TYPE.CLEAN, progressListener);
			// The operation is registered under the cartridge VID without first checking for an
			// existing one, and the finally block unregisters it on every path through the try.
			operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);

			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryCleanCartridgeStartedEvent(cartridge, toDrive, operationUuid, request.getInitiator(), request.getInitiatorUser()));

			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.clean.lock.owner"));
			LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.CLEAN_DRIVE;
			LockContainer lockCartridge = null;

			// When skipLocking is set, no cartridge lock is taken, locks stays null and
			// assertLocked is not called; otherwise locks holds the successful locks merged from
			// the cartridge lock result.
			if (!request.isSkipLocking()) {
				lockCartridge = tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(cartridge, lockOwner, lockReason, request.isBindToThread());
				locks = LockContainer.mergeSuccessfulLocks(lockCartridge);
			}
			if (!request.isSkipLocking()) {
				LockUtils.assertLocked(locks);
			}

			cartridge = gr.reattach(request.getTapeCartridge());
			// Only a cartridge sitting in a slot is loaded into the drive first, and that slot is
			// remembered as freeSlot so the cartridge can go back to it; for any other container
			// no load happens here and freeSlot starts as null.
			if (container instanceof TapeLibrarySlot) {
				freeSlot = (TapeLibrarySlot) container;
				loadTapeCartridgeOperation.run(LoadTapeCartridgeRequest.createRequestForOperation(cartridge, toDrive.getIndex(), ErrorInfoRequest.ACTION.ClEAN));
			}
			// The status becomes CLEANING only after the load, and the five-minute wait that
			// follows keeps the thread, the operation and the locks held.
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING);

			alerter.l7info("services.tape.cartridge.cleaning");
			// 5 min. sleep
			Thread.sleep(5 * 60 * 1000);
			// try to unload cartridge, retrying up to three times.
			boolean isRetry = false;
			// Worked example: if every attempt fails, timesRetry goes 0, 1, 2, 3, 4 over four
			// attempts and the loop stops because 4 is not at most 3; if the third attempt
			// succeeds, timesRetry is 2 and isRetry is false, so the loop ends and the cartridge
			// goes ONLINE.
			int timesRetry = 0;
			do {
				// isRetry is reset at the start of each attempt so that a successful unload ends
				// the loop.
				isRetry = false;
				try {
					if (timesRetry > 0) {
						alerter.l7info(Options.prefixedBy(library, toDrive, cartridge), "services.tape.cartridge.clean.try.unload",timesRetry );
					}

					// A new empty slot is looked for when the cartridge came from a mail slot or a
					// drive, or when its original normal slot is now exclusively locked; when none
					// is found, freeSlot keeps the value it had before.
					boolean originalSlotLocks = (container instanceof TapeLibraryNormalSlot) && lockService.isLockedExclusive(freeSlot);
					if ((container instanceof TapeLibraryMailSlot) || (container instanceof TapeLibraryDrive) || originalSlotLocks) {
						LockResult lockResult = tapeLibraryOperationService.findAndLockFirstEmptySlot(library, false, lockOwner, lockReason);
						if (lockResult != null) {
							freeSlot = gr.get(TapeLibrarySlot.class, lockResult.getId());
						}
					}
					// With no target slot, the attempt waits three minutes before counting as a
					// retry.
					if (freeSlot != null) {
						unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForOperation(cartridge, freeSlot, ErrorInfoRequest.ACTION.ClEAN));
					} else {
						isRetry = true;
						timesRetry++;
						Thread.sleep(3 * 60 * 1000);
					}
				} catch (Throwable t) {
					// Any failure during an attempt, including one thrown by the unload operation,
					// counts as a retry but skips the three-minute wait.
					isRetry = true;
					timesRetry++;
				}
			} while (isRetry && timesRetry <= 3);

			// timesRetry above 3 means every attempt was used up. The cartridge is still in the
			// drive, so the failure path runs instead of setting it ONLINE.
			if (timesRetry > 3) {
				alerter.l7error(Options.prefixedBy(library, toDrive, cartridge), "services.tape.cartridge.clean.unload.failed", timesRetry,
						Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
				throw new IllegalStateException(Lang.get("services.tape.cartridge.clean.unload.failed", timesRetry,
						Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge)));
			}

			// make cartridge ONLINE again
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);

			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryCleanCartridgeSucceededEvent(cartridge, toDrive, operationUuid, request.getInitiator(), request.getInitiatorUser()));
			alerter.l7info(Options.prefixedBy(library, toDrive, cartridge), "services.tape.cartridge.clean.finished",
					Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(toDrive), StringUtils.toString(cartridge));
		} catch (Throwable t) {
			// Throwable is caught; the state info comes from getGeneralState for the throwable and
			// alarm rather than a fixed value, the cartridge is updated with it, a cartridge alarm
			// is created, a failed event carries the alert text, and the throwable is rethrown
			// wrapped in TapeLibraryServiceException.
			alerter.l7error(Options.prefixedBy(library, toDrive, cartridge), "services.tape.cartridge.clean.failed", Utils.getDescription(t));
			alerter.error(t);

			String failedReason = "";
			// Error info is built from the library and cartridge only, with no job or slots, and
			// with the action ClEAN.
			ErrorInfoResponse errorInfoResponse = getErrorInfo(t, null, library, null, null, cartridge, ErrorInfoRequest.ACTION.ClEAN);
			alerter.alarmError(EventConstants.SOURCE.TAPE, errorInfoResponse.getAlarm());

			failedReason = errorInfoResponse.getAlert();
			TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, errorInfoResponse.getAlarm());
			// update cartridge state and create an alarm.
			cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
			createCartridgeAlarm(stateInfo, errorInfoResponse.getAlarm(), getAlarmSource(request.getJob()));
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryCleanCartridgeFailedEvent(cartridge,toDrive, failedReason));

			throw new TapeLibraryServiceException(t);
		} finally {
			// Runs after success or failure inside the try; cartridge here is the last value
			// assigned, and locks is null when locking was skipped or never reached.
			operationService.unregister(operation);
			tapeLibraryOperationService.clearOperationInQueue(library, cartridge, locks, "clean");
			lockService.unlock(locks);
		}
	}

}
