/*
 * Unloads a tape cartridge from the library drive that holds it into a slot, and keeps the
 * inventory, the activity registry, locks and alerts in step. The cartridge from the request gives
 * the library and the drive. A unique activity operation is registered under the cartridge VID
 * unless one is already present. The drive and a target slot are locked, either together or as the
 * exclusive changer plus one empty slot. The cartridge is then set to MOVING, the library plugin's
 * unload runs through the inherited move, and the inventory is updated; a mail-slot target is then
 * probed to see whether the cartridge was already taken out. Any failure is logged, written back
 * to the cartridge, turned into alert and alarm data and rethrown; the finally block always
 * releases the registration it owns and the locks.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * This is library unload tape cartridge operation.<br/>
 */
@Component("LibraryUnloadTapeCartridgeOperation")
public class UnloadTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

    /**
     * This is unloading the cartridge.<br/>
     * 
     * <b>Unload is going through next steps:</b><br/>
     * <br/>
     * <ol>
     * <li>Locking the resources, or only the exclusive changer and a target slot
     * when the request skips locking</li>
     * <li>Unload operations</li>
     * <ol>
     * <li>Update cartridge model - set status to moving</li>
     * <li>Library internal unload procedure</li>
     * <li>Update cartridge model - set location - slot</li>
     * </ol>
     * <li>If unloading is successful then after unloading the drive is empty</li>
     * <li>Do any alerts needed for monitoring</li>
     * <li>Unlock the held locks</li>
     * </ol>
     * 
     * @param request unload cartridge request
     * @throws TapeLibraryMoveCartridgeException in case of any error in move (unload) procedure
     * @throws TapeCartridgeServiceException in case of any error
     */
    public void run(UnloadTapeCartridgeRequest request) throws TapeLibraryMoveCartridgeException,
            TapeCartridgeServiceException {
        // Taken only to report the elapsed seconds when the unload finishes; for example, a start
        // at 10:00:00 and an end at 10:01:30 report 90.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        TapeCartridge cartridge = null;
        TapeLibrary library = null;
        TapeLibraryDrive fromDrive = null;
        TapeLibrarySlot toSlot = null;
        // A fresh identifier is made on every call, but it is used only when this call has to
        // register its own operation.
        String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;
        // Records whether the operation came from another caller, so that the finally block
        // unregisters only an operation this call registered itself.
        boolean hasOperationAlready = false;
        // Stays null until a locking step returns; the finally block passes whatever it holds to
        // unlock.
        LockContainer locks = null;

        try {
            // The library and drive are looked up from the cartridge's current assignment and
            // insertion, so the cartridge is expected to sit in a drive of an assigned library.
            cartridge = gr.reattach(request.getTapeCartridge());
            library = tapeLibraryService.getByAssignedCartridge(cartridge);
            fromDrive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
            // The target slot is optional; when it is null, the locking steps below choose and
            // lock one.
            if (request.getToSlot() != null) {
                toSlot = gr.reattach(request.getToSlot());
            }
            String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                    "services.tape.cartridge.unload.starts", new Object[]{request.getInitiator()});
            if (isStopped(request.getStopListener())) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                        "services.tape.cartridge.unload.stopped",
                        new Object[]{getStoppedReason(request.getStopListener())});
            }
            // The cartridge VID is the key of the unique operation, so a concurrent activity on
            // the same cartridge is found and reused here rather than replaced.
            String cartridgeVid = InventoryTypeService.toVid(cartridge);
            operation = (TapeActivityOperation) operationService.getUnique(cartridgeVid);
            hasOperationAlready = operation != null;
            if (!hasOperationAlready) {
                /*
                 * Registers the operation if formerly not existed. The
                 * operation is getting unregistered in the following finally
                 * block.
                 */
                operation = new TapeActivityOperation(operationUuid,
                        Lang.get("services.tape.cartridge.unload.operation", new Object[]{cartridgeName}), cartridge,
                        TapeActivityOperation.TYPE.MOVE, null);
                operationService.registerUnique(cartridgeVid, operation);
                if (isStopped(request.getStopListener())) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                            "services.tape.cartridge.unload.stopped",
                            new Object[]{getStoppedReason(request.getStopListener())});
                }
            }

            /*
             * Determines and locks both resources, from drive and to slot.
             */
            LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get(
                    "services.tape.cartridge.unload.lock.owner", new Object[0]));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE;
            // Two locking modes exist: the normal mode finds and locks the drive and slot
            // resources together, and the skip-locking mode locks only the exclusive changer and
            // then one target slot.
            if (!request.isSkipLocking()) {
                locks = tapeLibraryOperationService
                        .findAndLockResourcesMoving(library, fromDrive, toSlot, lockOwner, lockReason, true);
                // Without a target slot, the free slot found and locked above is the target.
                if (toSlot == null) {
                    // Lock results are resolved back to inventory entities and non-slot results
                    // are ignored; if several slot locks were returned, the last one in the list
                    // becomes the target.
                    for (LockResult lockResult : locks.getLocks()) {
                        Identifiable entity = InventoryUtils.get(gr, lockResult.getType(), lockResult.getId());
                        if (entity instanceof TapeLibrarySlot) {
                            toSlot = (TapeLibrarySlot) entity;
                        }
                    }
                }
            } else {
                // The stop listener is passed here, unlike in the other locking calls, so waiting
                // for the changer can respond to it.
                locks = tapeLibraryOperationService.lockExclusiveChanger(tapeLibraryService.getChanger(library),
                        lockOwner, lockReason, request.getStopListener());

                /*
                 * We need this 'toSlot' initialization after locking on
                 * exclusive changer. The previous slot is preferred; if no
                 * empty slot can be locked we fail here.
                 */
                if (toSlot == null) {
                    LockResult lockResult = null;
                    // A previous container is used only when it is a normal slot, the service
                    // reports no cartridge inserted in it, and its lock is granted; otherwise
                    // lockResult stays null and the general search below runs.
                    if (cartridge.getPreviousContainerVid() != null) {
                        TapeLibraryCartridgeContainer previousContainer = (TapeLibraryCartridgeContainer) InventoryUtils
                                .get(gr, cartridge.getPreviousContainerVid());
                        if (previousContainer instanceof TapeLibraryNormalSlot) {
                            TapeLibraryNormalSlot slot = (TapeLibraryNormalSlot) previousContainer;
                            TapeCartridge insertedCartridge = tapeCartridgeService.getInsertedCartridgeInSlot(slot);
                            if (insertedCartridge == null) {
                                lockResult = tapeLibraryOperationService.lockEmptySlot(slot, lockOwner, lockReason);
                                if (!lockResult.granted()) {
                                    lockResult = null;
                                }
                            }
                        }
                    }
                    if (isStopped(request.getStopListener())) {
                        alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, cartridge}),
                                "services.tape.cartridge.unload.stopped",
                                new Object[]{getStoppedReason(request.getStopListener())});
                    }
                    // The fallback search takes the library and the request's desired-value flag
                    // and returns null when no empty slot could be locked.
                    if (lockResult == null) {
                        lockResult = tapeLibraryOperationService.findAndLockFirstEmptySlot(library,
                                request.isDesiredValue(), lockOwner, lockReason);
                    }
                    // The busy exception is caught by the handler below and rethrown wrapped,
                    // while the changer lock taken above is still released in finally.
                    if (lockResult == null) {
                        throw new TapeLibrarySlotsBusyException();
                    }
                    // Merging puts the slot lock into the same container as the changer lock, so
                    // the single unlock call in finally releases both, e.g. changer plus slot
                    // gives one container of two locks.
                    locks = LockContainer.mergeSuccessfulLocks(locks,
                            new LockContainer(CollectionUtils.arl(new LockResult[]{lockResult}),
                                    new BlockingLockInfo(lockOwner, lockReason)));
                    // The target slot is loaded by the id of the granted lock, so the slot that is
                    // moved to is exactly the one held.
                    toSlot = gr.get(TapeLibrarySlot.class, lockResult.getId());
                }
            }
            if (isStopped(request.getStopListener())) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                        "services.tape.cartridge.unload.stopped",
                        new Object[]{getStoppedReason(request.getStopListener())});
            }

            // needed for the update
            cartridge = gr.reattach(request.getTapeCartridge());
            // The source and target VIDs are written onto the operation even when it belongs to
            // another caller.
            operation.addProperty("moveFromVid", InventoryTypeService.toVid(fromDrive));
            operation.addProperty("moveToVid", InventoryTypeService.toVid(toSlot));

            /*
             * Updating cartridge model to MOVING status.
             */
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);

            /*
             * Executes library plugin parameterized within request.
             */
            UnloadCartridgeRequest unloadCartridgeRequest = new UnloadCartridgeRequest(
                    tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
                    tapeLibraryPluginService.getPluginTapeDriveIdentifier(fromDrive),
                    tapeLibraryPluginService.getPluginTapeLibrarySlot(toSlot));
            alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                    "services.tape.cartridge.unload.request",
                    new Object[]{StringUtils.toString(unloadCartridgeRequest)});
            // Held in an effectively final local so the lambda below can capture it; the same
            // plugin service answers the mail-slot query later.
            TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
            // The plugin unload is passed to the inherited move as a lambda. After it returns, the
            // inventory update that follows moves the cartridge to the slot, with a flag that is
            // true only when the error action is null or MOVE.
            move(Lang.get("services.tape.cartridge.move.unload", new Object[0]), library, fromDrive, toSlot, cartridge,
                    request, () -> pluginService.unloadCartridge(unloadCartridgeRequest));

            /*
             * Update inventory stats - cartridge, drive.
             */
            cartridge = tapeCartridgeService.unloadCartridge(cartridge, fromDrive, toSlot,
                    request.getErrorAction() == null
                            || ErrorInfoRequest.ACTION.MOVE == request.getErrorAction());

            if (isStopped(request.getStopListener())) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                        "services.tape.cartridge.unload.stopped",
                        new Object[]{getStoppedReason(request.getStopListener())});
            }
            // A mail-slot target does not log the finish message; instead the slot is queried to
            // learn whether the cartridge is still there.
            if (toSlot.getType() == TapeLibrarySlot.TYPE.MAIL_SLOT) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                        "services.tape.cartridge.unload.to.mail.slot", new Object[0]);

                /*
                 * We have to check whether the cartridge was exported or not.
                 * If the mail slot is already empty, the cartridge is marked
                 * as offline.
                 */
                GetSlotInfoRequest slotInfoReq = tapeLibraryPluginService.getPluginGetSlotInfoRequest(toSlot);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                        "services.tape.library.get.slot.info.requests", new Object[]{StringUtils.toString(slotInfoReq)});
                // The slot query goes to the same plugin service that performed the unload, using
                // the plugin-side slot request built from the target slot.
                GetSlotInfoResponse slotInfoRes = pluginService.getSlotInfo(slotInfoReq);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                        "services.tape.library.get.slot.info.response", new Object[]{StringUtils.toString(slotInfoRes)});
                // An empty mail slot right after the unload means the cartridge has already left
                // the library, so it is marked offline.
                if (slotInfoRes.isEmptySlot()) {
                    // The library's default offline location is reattached only when one is set;
                    // otherwise null is passed as the location.
                    TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null ? null
                            : gr.reattach(library.getDefaultOfflineLocation());
                    cartridge = tapeCartridgeService.markCartridgeAsOffline(cartridge, defaultOfflineLocation);
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                            "services.tape.cartridge.archived", new Object[]{StringUtils.toString(cartridge)});
                }
            } else {
                // Finish
                alerter.l7info(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                        "services.tape.cartridge.unload.finish",
                        new Object[]{Integer.valueOf(Seconds.secondsBetween(startDate,
                                DatetimeUtils.getCurrentDatetime()).getSeconds())});
            }
        } catch (Throwable t) {
            // Error
            alerter.l7error(Options.prefixedBy(new Identifiable[]{library, fromDrive, toSlot, cartridge}),
                    "services.tape.cartridge.unload.failed", new Object[]{Utils.getDescription(t)});
            // Throwable is caught so that errors as well as exceptions get the cartridge update
            // and alarm handling below before being rethrown.
            alerter.error(t);
            // CREATE, ATTACH and REFRESH are the discovery actions; for error reporting they are
            // treated like a plain move.
            boolean isDiscovering = ErrorInfoRequest.ACTION.CREATE == request.getErrorAction()
                    || ErrorInfoRequest.ACTION.ATTACH == request.getErrorAction()
                    || ErrorInfoRequest.ACTION.REFRESH == request.getErrorAction(); // discovery
            // Every action except ClEAN records the failed move on the cartridge.
            if (request.getErrorAction() != ErrorInfoRequest.ACTION.ClEAN) {
                //For CLEAN action we have a special rule which nothing happens
                cartridge = tapeCartridgeService.updateOnFailedMove(cartridge);
            }

            // The action used for error info is MOVE when the request has none or a discovery
            // action; otherwise it is the request's own action. For example, REFRESH gives MOVE
            // and ClEAN stays ClEAN.
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, fromDrive, toSlot, cartridge,
                    request.getErrorAction() == null ||
                            isDiscovering
                            ? ErrorInfoRequest.ACTION.MOVE
                            : request.getErrorAction()
            );

            // No cartridge alarm is raised for silent requests or for the ClEAN action, although
            // the error info above is still built.
            if (!request.isSilent() && request.getErrorAction() != ErrorInfoRequest.ACTION.ClEAN) {
                createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR, response.getAlarm(),
                        getAlarmSource(request.getJob()));
            }
            // The original throwable is kept as the cause, together with the alert and alarm
            // resolved from the error info.
            throw new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm());
        } finally {
            // The finally block also runs after the rethrow above, so the registration and the
            // locks are released on both success and failure.
            if (!hasOperationAlready) {
                operationService.unregister(operation);
            }
            // Releases every lock gathered in the container, which in the skip-locking path holds
            // both the changer and the target slot.
            lockService.unlock(locks);
        }
    }

}
