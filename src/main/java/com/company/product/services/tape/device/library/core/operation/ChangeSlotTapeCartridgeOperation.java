/*
 * Moves a tape cartridge from the library slot it sits in to another slot, which is either given
 * or picked from the locks, and records the outcome. The run method reattaches the cartridge and
 * target slot, registers or reuses a per-cartridge activity operation keyed by its VID, and locks
 * the library, source and target through tapeLibraryOperationService. It then marks the cartridge
 * MOVING and asks the library plugin to change the slot through the inherited move helper.
 * Afterwards it records the new slot and, for a mail slot, checks whether the slot is now empty so
 * it can mark the cartridge offline. Any failure is logged, turned into an alert and alarm, and
 * rethrown, and the finally block releases the locks and any operation this call registered.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryChangeSlotTapeCartridgeOperation")
public class ChangeSlotTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

	/**
	 * Locals are declared before the try so the catch and finally blocks can use whatever was
	 * resolved before a failure; after an early failure they are still null, and those nulls reach
	 * the log prefixes and error info.
	 */
	public void run(ChangeSlotTapeCartridgeRequest request) throws TapeLibraryMoveCartridgeException, TapeCartridgeServiceException {
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		TapeCartridge cartridge = null;
		TapeLibrary library = null;
		TapeLibrarySlot fromSlot = null;
		TapeLibrarySlot toSlot = null;
		String operationUuid = UUID.randomUUID().toString();
		TapeActivityOperation operation = null;
		// Records whether an operation for this cartridge VID was already registered; in that case
		// this run reuses it, and the finally block leaves it registered.
		boolean hasOperationAlready = false;

		LockContainer locks = null;
		try {
			cartridge = gr.reattach(request.getTapeCartridge());
			library = tapeLibraryService.getByAssignedCartridge(cartridge);
			fromSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);

			// The target slot is optional; when absent it is chosen after locking, from the locked
			// resources.
			if (request.getToSlot() != null) {
				toSlot = gr.reattach(request.getToSlot());
			}
			final String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);

			alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.starts", request.getInitiator(), StringUtils.toString(cartridge));
			final String cartridgeVid = InventoryTypeService.toVid(cartridge);

			operation = operationService.getUnique(cartridgeVid);
			hasOperationAlready = operation != null;

			if (!hasOperationAlready) {
				operation = new TapeActivityOperation(operationUuid, Lang.get("services.tape.cartridge.change.slot.operation", cartridgeName), cartridge,
						TapeActivityOperation.TYPE.MOVE, null);

				operationService.registerUnique(cartridgeVid, operation);
			}

			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.change.slot.lock.owner"));
			LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE;
			// Locking comes before the fallback target search below, because that search takes the
			// target from the slots this call holds locks on, so the chosen slot is already
			// reserved.
			locks = tapeLibraryOperationService.findAndLockResourcesMoving(library, fromSlot, toSlot, lockOwner, lockReason, true);
			if (toSlot == null) {
				// no target given: use the first locked slot other than the source slot
				for (LockResult lockResult : locks.getLocks()) {
					// Each lock result is turned back into its entity by building a VID from the
					// lock's type name and id and loading it through InventoryUtils; non-slot
					// entities and the source slot are skipped.
					Identifiable entity = InventoryUtils.get(gr, InventoryTypeService.toVid(lockResult.getType().getTypeName(), lockResult.getId()));
					if ((entity instanceof TapeLibrarySlot) && !entity.getId().equals(fromSlot.getId())) {
						toSlot = (TapeLibrarySlot)entity;
						break;
					}
				}
			}
			alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.locks.info",
					CommonUtils.toStringCollection(locks != null ? locks.getLocks() : null));

			// From here toSlot is dereferenced; if no target was given and no locked slot other
			// than the source was found, it is still null and the resulting exception goes to the
			// catch block.
			alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.starts2",
					fromSlot.getIndex(), toSlot.getIndex(), request.getInitiator(), StringUtils.toString(cartridge));
			// The source and target VIDs are stored on the operation whether it was created here
			// or reused.
			operation.addProperty("moveFromVid", InventoryTypeService.toVid(fromSlot));
			operation.addProperty("moveToVid", InventoryTypeService.toVid(toSlot));
			// mark cartridge as moving.
			tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);

			// Re-reads the cartridge through gr.reattach after the status update, so the plugin
			// request and move below get the reattached instance rather than the one fetched
			// before updateStatus.
			cartridge = gr.reattach(request.getTapeCartridge());
			ChangeSlotRequest changeSlotRequest = new ChangeSlotRequest(tapeLibraryPluginService.getPluginTapeLibrarySlot(fromSlot),
					tapeLibraryPluginService.getPluginTapeLibrarySlot(toSlot));

			alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.requests", StringUtils.toString(changeSlotRequest));
			TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			// The plugin call is handed to the inherited move helper as a lambda; pluginService
			// and changeSlotRequest are effectively final locals so the lambda can capture them.
			move(Lang.get("services.tape.cartridge.move.change.slot"), library, fromSlot, toSlot, cartridge, request, () -> pluginService.changeSlot(changeSlotRequest));

			// The third argument is true when the request names no error action or names MOVE, and
			// false for any other action.
			tapeCartridgeService.changeSlot(cartridge, toSlot, request.getErrorAction() == null || ErrorInfoRequest.ACTION.MOVE == request.getErrorAction());
			// Only the non-mail-slot path logs the finished message with elapsed seconds. For a
			// mail slot the plugin is asked for slot info, and an empty slot after the move leads
			// to the cartridge being marked offline at the library's default offline location, or
			// with null when the library has none.
			if (toSlot.getType() == TapeLibrarySlot.TYPE.MAIL_SLOT) {
				alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.to.mail.slot");
				GetSlotInfoRequest slotInfoReq = tapeLibraryPluginService.getPluginGetSlotInfoRequest(toSlot);
				alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.library.get.slot.info.requests", StringUtils.toString(slotInfoReq));
				GetSlotInfoResponse slotInfoRes = pluginService.getSlotInfo(slotInfoReq);
				alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.library.get.slot.info.response", StringUtils.toString(slotInfoRes));
				if (slotInfoRes.isEmptySlot()) {
					TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null ? null : gr.reattach(library.getDefaultOfflineLocation());
					cartridge = tapeCartridgeService.markCartridgeAsOffline(cartridge, defaultOfflineLocation);
					alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.archived", StringUtils.toString(cartridge));
				}
			} else {
				alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.finished",
						Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
			}
		} catch (Throwable t) {
			// Throwable is caught, so errors as well as exceptions take this path: the cartridge
			// is updated as a failed move, error info is built with action MOVE, an alarm with
			// state ERROR is created, and the throwable is rethrown wrapped with the alert and
			// alarm.
			alerter.l7error(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.failed", Utils.getDescription(t));
			alerter.error(t);
			cartridge = tapeCartridgeService.updateOnFailedMove(cartridge);
			ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, fromSlot, toSlot, cartridge, ErrorInfoRequest.ACTION.MOVE);

			createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR, response.getAlarm(), getAlarmSource(request.getJob()));
			throw new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm());
		} finally {
			// Runs on success and failure; locks may still be null when the failure came before
			// locking.
			if (!hasOperationAlready) {
				operationService.unregister(operation);
			}
			lockService.unlock(locks);
		}
	}
}
