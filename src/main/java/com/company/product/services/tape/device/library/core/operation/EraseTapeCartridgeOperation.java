/*
 * Erases a tape cartridge held in a library. It finds the cartridge's current container, registers
 * a unique activity operation, marks the cartridge ERASING and, unless locking is skipped, locks
 * the needed resources. When the cartridge sits in a slot, it loads it into the locked drive,
 * first unloading any other cartridge found there into a locked free slot. It then sends the erase
 * through the library plugin, records the erase, refreshes the cartridge header from drive info
 * and publishes success events. Without a job it returns a slot-sourced cartridge to storage.
 * Failures become a failed event, a status or alarm update and a TapeLibraryServiceException, and
 * the finally block releases the registration, the queued operation and the locks.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeErasedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * <p>
 * A class that contains the algorithm for erasing a tape cartridge.
 * </p>
 */

@Component("LibraryEraseTapeCartridgeOperation")
public class EraseTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    /**
     * Failures of the header read and of the final unload are only logged. Any other failure is
     * rethrown as TapeLibraryServiceException carrying the reason derived in the catch block.
     */
    public void run(EraseTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockContainer locks = null;
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        TapeLibraryDrive drive = null;
        TapeLibrarySlot slot = null;
        TapeCartridge occupiedCartridge = null;
        String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
        String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;
        // Besides FULL, every erase type takes the mark-as-free lock reason. The same flag is
        // passed to TapeCartridgeErasedEvent.
        boolean isFull = request.getEraseType() == AbstractTapeDeviceRequest.ERASE_TYPE.FULL;

        try {
            alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.starts", request.getEraseType(),
                    request.getInitiator(), StringUtils.toString(cartridge));
            TapeCartridgeContainer container = tapeLibraryService.getContainerByInsertedCartridge(cartridge);

            // A cartridge with no container is not inserted anywhere in the library. The erase
            // fails here before any operation is registered or status changed, but it still passes
            // through the catch and finally blocks.
            if (container == null) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.offline"));
            }

            // determine if cartridge is inserted in drive or slot
            if (container instanceof TapeLibraryDrive) {
                // When the cartridge is already in a drive, that drive is used directly and no
                // load is done. For a slot, the drive is taken later from the locked resources.
                drive = (TapeLibraryDrive) container;
            }

            // add operation to list of active operations
            ProgressListener progressListener = getProgressListener();
            operation =
                    new TapeActivityOperation(operationUuid,
                            Lang.get("services.tape.cartridge.erase.operation", cartridgeName), cartridge,
                            TapeActivityOperation.TYPE.ERASE, progressListener);
            // Registration is keyed by the cartridge's vid, so a second erase on the same
            // cartridge cannot run alongside this one.
            operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);

            // The status is set before locking or moving. The catch block later replaces it, with
            // ONLINE for a duplicate operation or through updateOnFailedAction otherwise.
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING);
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeStartedEvent(cartridge, operationUuid, request
                    .getInitiator(), request.getInitiatorUser()));

            // create lock owner
            LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.erase.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = isFull ? LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE
                    : LockingConstants.LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE;
            // With locking skipped, nothing is locked and no cartridge is moved. The erase goes
            // straight to the drive taken from the container.
            if (!request.isSkipLocking()) {
                // put locks
                locks = tapeLibraryOperationService.findAndLockResourcesForOperation(library, container, lockOwner, lockReason, cartridge, "erase", null);

                // The locks are logged so the drive, slot and cartridge chosen for the operation
                // can be traced.
                alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.locks.info", CommonUtils
                        .toStringCollection(locks.getLocks()));

                // if container in which is cartridge inserted was slot
                if (container instanceof TapeLibrarySlot) {
                    slot = (TapeLibrarySlot) container;
                    // find the drive, a free slot and a cartridge occupying the drive among the locked resources
                    TapeLibrarySlot freeSlot = null;
                    // Each locked resource is resolved and sorted by type: a slot other than the
                    // cartridge's own becomes freeSlot, a drive becomes drive, and a cartridge
                    // other than the requested one becomes occupiedCartridge. If several of one
                    // kind are locked, the last one seen wins.
                    for (LockResult lockResult : locks.getLocks()) {
                        Identifiable identifiable = (Identifiable) InventoryUtils.get(gr,
                                InventoryTypeService.toVid(lockResult.getType(), lockResult.getId()));

                        // determine drive and empty slot
                        if (identifiable instanceof TapeLibrarySlot) {
                            if (!identifiable.getId().equals(slot.getId())) {
                                // it is some other slot than assigned to cartridge
                                freeSlot = (TapeLibrarySlot) identifiable;
                            }
                        } else if (identifiable instanceof TapeLibraryDrive) {
                            // set drive
                            drive = (TapeLibraryDrive) identifiable;
                        } else if (identifiable instanceof TapeCartridge) {
                            if (!identifiable.getId().equals(cartridge.getId())) {
                                // it is some other cartridge than requested
                                occupiedCartridge = (TapeCartridge) identifiable;
                            }
                        }
                    }

                    // if there was cartridge inserted in drive, it has to be unloaded in empty
                    // slot
                    if (occupiedCartridge == null) {
                        // if drive was not occupied, there we just load cartridge
                        loadTapeCartridgeOperation.run(LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(),
                                ErrorInfoRequest.ACTION.ERASE));
                    } else {
                        // if we have installed cartridge in drive, we have to unload installed
                        // cartridge to empty slot and then load requested cartridge
                        unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForOperation(occupiedCartridge,
                                freeSlot, ErrorInfoRequest.ACTION.SCAN));
                        drive = gr.reattach(drive);
                        // The load runs only after the occupying cartridge has been unloaded, so
                        // the drive is empty when the requested cartridge arrives.
                        loadTapeCartridgeOperation.run(LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(),
                                ErrorInfoRequest.ACTION.ERASE));
                    }
                }
            }

            // erase the cartridge
            EraseCartridgeRequest eraseCartridgeRequest =
                    new EraseCartridgeRequest(tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
                            tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive),
                            DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType()));
            // The request combines the plugin identifiers of cartridge and drive with the erase
            // type converted to the plugin's enum.
            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.request", StringUtils.toString(eraseCartridgeRequest));
            tapeLibraryPluginService.getPluginTapeLibraryService(library.getId()).eraseCartridge(eraseCartridgeRequest);
            // The cartridge is updated as erased only after the plugin call returns without
            // throwing. A plugin failure skips this line and goes to the catch block.
            cartridge = tapeCartridgeService.eraseCartridge(cartridge);
            // read cartridge header as non-blocking operation
            try {
                // This block has its own catch, so a header read problem is logged without failing
                // an erase that has already completed.
                TapeLibraryService pluginLibraryService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
                PluginTapeDriveIdentifier pluginDriveIdentifier = tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive);
                GetDriveInfoRequest driveInfoReq = new GetDriveInfoRequest(pluginDriveIdentifier);
                alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.library.get.drive.info.requests",
                        StringUtils.toString(driveInfoReq));
                GetDriveInfoResponse driveInfoRes = pluginLibraryService.getDriveInfo(driveInfoReq);
                alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.library.get.drive.info.response",
                        StringUtils.toString(driveInfoRes));
                // The cartridge header is updated from the cartridge info that the drive reports
                // after the erase.
                tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfoRes.getCartridge(), true);
            } catch (Throwable t) {
                alerter.error(t);
            }

            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeSucceededEvent(cartridge, operationUuid, request
                    .getInitiator(), request.getInitiatorUser()));
            // This event carries the cartridge object from the request and the logged user's name.
            // The activity event above carries the updated cartridge and the request's initiator.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeErasedEvent(request.getTapeCartridge(), isFull,
                    authenticationService.getLoggedUser().getName()));
            // The duration is whole seconds from startDate to now. For example, a start at
            // 10:00:00 and a finish at 10:02:05 logs 125.
            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.finished", request.getEraseType(), Seconds
                    .secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));

            try { // move the cartridge loaded from a slot back out of the drive
                // With a job attached, the cartridge stays in the drive. slot is non-null only
                // when the cartridge came from a slot through the locked path.
                if (drive != null && request.getJob() == null) {
                    if (slot != null) {
                        // if container in which is cartridge inserted was slot
                        if (TapeLibrarySlot.TYPE.MAIL_SLOT == slot.getType()) {
                            // a cartridge taken from the mail slot is unloaded to any empty slot
                            slot = null;
                        }
                        // Apart from the mail-slot case, the cartridge goes back to the slot it
                        // came from. A failure here is caught below and logged, so the erase still
                        // counts as succeeded.
                        unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForOperation(cartridge, slot, ErrorInfoRequest.ACTION.ERASE));
                        drive = gr.reattach(drive);
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        } catch (Throwable t) {
            // Every Throwable from the steps above lands here, including failures of the load and
            // unload moves.
            alerter.l7error(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.failed", Utils.getDescription(t));
            alerter.error(t);

            String failedReason = ""; //NOSONAR
            // A duplicate operation only restores ONLINE status. The exception description becomes
            // the reason, and no error info or alarm is created.
            if (t instanceof DuplicateOperationException) {
                cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                failedReason = Utils.getDescription(t);
            } else {
                // For any other failure, error info for the ERASE action supplies both the alert
                // text used as the reason and the alarm.
                ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, drive, null, cartridge, ErrorInfoRequest.ACTION.ERASE);
                failedReason = response.getAlert();

                // publish error alarm
                TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
                // The cartridge state info comes from the throwable and the alarm, and the
                // cartridge is updated with it.
                cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
                // When the failure was caused by write protection, the cartridge is also marked
                // protected.
                if (isFailedByWriteProtected(t)) {
                    tapeCartridgeService.updateProtect(cartridge.getId(), true);
                }
                if (!(t instanceof TapeLibraryMoveCartridgeException)) {
                    // do not publish alarm for move problem, this was already published from move
                    // operation
                    createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
                }
            }

            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeFailedEvent(cartridge, operationUuid, failedReason, request
                    .getInitiator(), request.getInitiatorUser()));

            // Callers receive the reason text in a new TapeLibraryServiceException rather than the
            // original throwable.
            throw new TapeLibraryServiceException(failedReason);
        } finally {
            // This runs on success and failure alike. operation is still null when the failure
            // happened before registration, and locks is still null when locking was skipped or
            // failed.
            operationService.unregister(operation);
            tapeLibraryOperationService.clearOperationInQueue(library, cartridge, locks, "erase");
        }
    }



}
