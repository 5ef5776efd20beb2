/*
 * Moves a tape cartridge from its library slot into a drive and records the new position. The run
 * registers an activity operation under the cartridge's VID, or reuses one that is already
 * registered, and takes locks. It marks the cartridge MOVING, sends the load through the library
 * plugin, and then records the load. When any step fails, the cartridge state is rolled back,
 * error info and an optional alarm are built, and everything is rethrown as
 * TapeLibraryMoveCartridgeException. The finally block releases the locks in every case. It
 * unregisters the operation only if this run created it.
 */
package com.company.product.services.tape.device.library.core.operation;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryLoadTapeCartridgeOperation")
public class LoadTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

    public void run(final LoadTapeCartridgeRequest request)
        throws TapeLibraryMoveCartridgeException, TapeCartridgeServiceException {

        // Taken before any lookup, so the finish log counts the time spent waiting for locks as
        // well as the plugin call.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        TapeCartridge cartridge = null;
        TapeLibrary library = null;
        TapeLibrarySlot fromSlot = null;
        TapeLibraryDrive toDrive = null;
        // This UUID is used only when no operation is registered yet for the cartridge.
        String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;
        // This decides ownership. The finally block unregisters the operation only when this run
        // created it, so an operation that a caller registered stays in place.
        boolean hasOperationAlready = false;
        // Stays null if a failure happens before locking. The finally block still passes it to
        // unlock.
        LockContainer locks = null;

        try {
            cartridge = gr.reattach(request.getTapeCartridge());
            library = tapeLibraryService.getByAssignedCartridge(cartridge);
            fromSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
            toDrive = tapeLibraryService.getDriveByIndex(library, request.getToDriveIndex(), request.isDesiredValue());

            String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);

            alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.starts",
                request.getInitiator());


            if (isStopped(request.getStopListener())) {
                alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.stopped", getStoppedReason(request.getStopListener()));
            }
            String cartridgeVid = toVid(cartridge);
            // When ScanTapeCartridgeOperation calls this for the cartridge it is scanning, it has
            // already registered its SCAN operation under the same VID. That operation is found
            // here and reused, and the move properties are added to it.
            operation = operationService.getUnique(cartridgeVid);
            hasOperationAlready = operation != null;
            if (!hasOperationAlready) {
                operation = new TapeActivityOperation(operationUuid, Lang.get("services.tape.cartridge.load.operation", cartridgeName),
                    cartridge, TapeActivityOperation.TYPE.MOVE, null);

                operationService.registerUnique(cartridgeVid, operation);

                if (isStopped(request.getStopListener())) {
                    alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.stopped", getStoppedReason(request.getStopListener()));
                }
            }

            LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.load.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.LOAD_TAPE_CARTRIDGE;

            // With skipLocking set, only the changer is locked exclusively. Otherwise the
            // resources on the path from fromSlot to toDrive are found and locked.
            if (!request.isSkipLocking()) {
                locks = tapeLibraryOperationService.findAndLockResourcesMoving(library, fromSlot, toDrive, lockOwner, lockReason, false);
            } else {
                TapeLibraryChanger changer = tapeLibraryService.getChanger(library);
                locks = tapeLibraryOperationService.lockExclusiveChanger(changer, lockOwner, lockReason, null);
            }

            if (isStopped(request.getStopListener())) {
                alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.stopped", getStoppedReason(request.getStopListener()));
            }

            // The cartridge is re-read once the locks are held, so the following status updates
            // start from its current state.
            cartridge = gr.reattach(request.getTapeCartridge());

            operation.addProperty("moveFromVid", toVid(fromSlot));
            operation.addProperty("moveToVid", toVid(toDrive));

            // MOVING is set before the plugin call. The failure path hands the cartridge to
            // updateOnFailedMove.
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);

            LoadCartridgeRequest loadCartridgeRequest = new LoadCartridgeRequest(tapeLibraryPluginService.getPluginTapeLibrarySlot(fromSlot),
                tapeLibraryPluginService.getPluginTapeDriveIdentifier(toDrive));

            alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.requests");
            final TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
            // The plugin load runs as a callback through the inherited move helper, along with the
            // move's name, endpoints and request.
            move(Lang.get("services.tape.cartridge.move.load"), library, fromSlot, toDrive, cartridge, request, () -> pluginService.loadCartridge(loadCartridgeRequest));

            // The last flag is true only when errorAction is null or MOVE. A scan-driven load
            // passes SCAN, so the flag is false.
            cartridge = tapeCartridgeService.loadCartridge(cartridge, fromSlot, toDrive,
                request.getErrorAction() == null || ErrorInfoRequest.ACTION.MOVE == request.getErrorAction());
            // For example, a load that started 65 seconds earlier logs 65 here.
            alerter.l7info(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.finished",
                Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds());

        } catch (Throwable t) {
            alerter.l7error(prefixedBy(library, fromSlot, toDrive, cartridge), "services.tape.cartridge.load.failed", Utils.getDescription(t));
            alerter.error(t);

            // CREATE, ATTACH and REFRESH are discovery actions, and they are reported as MOVE. Any
            // other non-null action is reported as itself; for example, SCAN stays SCAN, while
            // null also becomes MOVE.
            boolean isDiscovering = ErrorInfoRequest.ACTION.CREATE == request.getErrorAction()
                || ErrorInfoRequest.ACTION.ATTACH == request.getErrorAction()
                || ErrorInfoRequest.ACTION.REFRESH == request.getErrorAction();


            // This runs for every failure, even one thrown before locks were taken or before the
            // status was set to MOVING.
            cartridge = tapeCartridgeService.updateOnFailedMove(cartridge);

            // discovering actions are reported as a move
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, fromSlot, toDrive, cartridge,
                request.getErrorAction() != null && !isDiscovering ? request.getErrorAction() : ErrorInfoRequest.ACTION.MOVE);

            // Silent requests still get the error info and the rethrown exception, but no
            // cartridge alarm.
            if (!request.isSilent()) {
                createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR, response.getAlarm(), getAlarmSource(request.getJob()));
            }

            // The alert and alarm text travel in the exception, so callers such as the scan
            // operation can read them.
            throw new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm());

        } finally {
            if (!hasOperationAlready) {
                operationService.unregister(operation);
            }
            lockService.unlock(locks);
        }
    }

}
