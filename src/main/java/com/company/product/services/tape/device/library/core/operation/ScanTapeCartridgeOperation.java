/*
 * Scans a tape cartridge in a library drive and stores what the plugin reports. The run finds
 * where the cartridge sits and registers a SCAN operation under its VID. It sets the status to
 * SCANNING and locks the resources needed. If the cartridge is in a slot, the run picks a drive, a
 * free slot and any occupying cartridge from the locks, unloads that occupant and loads the
 * cartridge. It then reads drive info, checks the cartridge against it, and runs the plugin scan
 * with progress and stop callbacks. A scan that started from a slot outside a job ends by
 * unloading the cartridge. Failures are sorted into stopped, duplicate and other, and all end as
 * TapeLibraryServiceException.
 */
package com.company.product.services.tape.device.library.core.operation;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    public void run(final ScanTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockContainer locks = null;

        // These lookups sit before the try, so a failure here skips the failure events, status
        // updates and the finally block.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        TapeLibraryDrive drive = null;
        TapeLibrarySlot slot = null;
        TapeCartridge occupiedCartridge = null;

        String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
        String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;

        try {
            // A null container means the cartridge is in neither a slot nor a drive. The thrown
            // "offline" error goes through the generic failure branch below.
            TapeCartridgeContainer container = tapeLibraryService.getContainerByInsertedCartridge(cartridge);
            if (container == null) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.offline"));
            } else if (container instanceof TapeLibraryDrive) {
                drive = (TapeLibraryDrive) container;
            }

            alerter.l7info(prefixedBy(library, cartridge), "services.tape.cartridge.scan.starts", request.getInitiator(), StringUtils.toString(cartridge));

            ProgressListener progressListener = getProgressListener();
            operation = new TapeActivityOperation(operationUuid,
                Lang.get("services.tape.cartridge.scan.operation", cartridgeName), cartridge, TapeActivityOperation.TYPE.SCAN, progressListener);

            // Registration comes before the SCANNING update, so if it fails the cartridge status
            // has not yet been changed by this run.
            operationService.registerUnique(toVid(cartridge), operation);

            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.scan.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE;
            // The "scan" tag here matches the one given to clearOperationInQueue in the finally
            // block.
            locks = tapeLibraryOperationService.findAndLockResourcesForOperation(library, container, lockOwner, lockReason, cartridge,
                "scan", progressListener);

            alerter.l7info(prefixedBy(library, cartridge), "services.tape.cartridge.scan.locks.info",
                CommonUtils.toStringCollection(locks.getLocks()));

            // When the cartridge is already in a drive, this block is skipped and the drive found
            // above is scanned in place.
            if (container instanceof TapeLibrarySlot) {
                slot = (TapeLibrarySlot) container;
                TapeLibrarySlot freeSlot = null;

                // pick the drive, a free slot and a cartridge occupying the drive from the locked resources
                for (LockResult lockResult : locks.getLocks()) {

                    // Each lock result is turned back into its inventory object. If several locks
                    // of one kind qualify, the last one wins. For example, locks on source slot 5,
                    // slot 9, drive 1, this cartridge and cartridge B give freeSlot 9, drive 1 and
                    // occupiedCartridge B.
                    Identifiable identifiable = InventoryUtils.get(gr, toVid(lockResult.getType(), lockResult.getId()));

                    if (identifiable instanceof TapeLibrarySlot) {
                        if (!identifiable.getId().equals(slot.getId())) {
                            freeSlot = (TapeLibrarySlot) identifiable;
                        }
                    } else if (identifiable instanceof TapeLibraryDrive) {
                        drive = (TapeLibraryDrive) identifiable;
                    } else if (identifiable instanceof TapeCartridge) {
                        if (!identifiable.getId().equals(cartridge.getId())) {
                            occupiedCartridge = (TapeCartridge) identifiable;
                        }
                    }
                }

                // With the drive empty, the cartridge is loaded straight in. Otherwise the
                // occupant is first unloaded into freeSlot. Both calls pass ACTION.SCAN, so their
                // failures are reported as scan errors.
                if (occupiedCartridge == null) {
                    loadTapeCartridgeOperation.run(LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(),
                        ErrorInfoRequest.ACTION.SCAN));
                    checkStoppedActivity(operation);
                } else {
                    unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForOperation(occupiedCartridge, freeSlot,
                        ErrorInfoRequest.ACTION.SCAN));
                    // The unload changed the drive's state, so it is reattached before its index
                    // is read for the load.
                    drive = gr.reattach(drive);
                    loadTapeCartridgeOperation.run(LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(),
                        ErrorInfoRequest.ACTION.SCAN));
                }
            }

            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                new TapeLibraryScanCartridgeStartedEvent(cartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));

            // The load set the status to MOVING along the way, so SCANNING is set again before the
            // scan starts.
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            TapeLibraryService pluginLibraryService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());

            PluginTapeDriveIdentifier pluginDriveIdentifier = tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive);

            // Stop checks sit between the device calls, so a stopped run ends before the next
            // plugin request.
            checkStoppedActivity(operation);

            GetDriveInfoResponse driveInfoRes = pluginLibraryService.getDriveInfo(new GetDriveInfoRequest(pluginDriveIdentifier));
            alerter.l7info(prefixedBy(library, drive, cartridge), "services.tape.library.get.drive.info.response", StringUtils.toString(driveInfoRes));

            checkStoppedActivity(operation);

            // The stored cartridge is compared with the one the drive reports. A
            // TapeCartridgeDiffIdentifierException from here skips updateOnFailedAction in the
            // catch.
            cartridge = tapeCartridgeDiscoverService.checkAndUpdateBeforeScanning(library, drive, cartridge, driveInfoRes.getCartridge());

            // Without a UUID no plugin scan is sent, and the scan is closed with the last flag
            // false.
            if (cartridge.getUuid() != null) {
                ScanCartridgeRequest scanRequest = new ScanCartridgeRequest(cartridge.getUuid(), pluginDriveIdentifier);
                // Plugin progress is mapped onto the 0–100 span of the operation's listener. The
                // stop callback lets the plugin poll the same listener.
                ProgressListener pluginPl = progressListener.withSpan(0, 100);
                scanRequest.setProgressListener(pluginPl::report);
                scanRequest.setStopCheckCallback(progressListener::isStopped);

                alerter.l7info(prefixedBy(library, drive, cartridge), "services.tape.cartridge.scan.requests", StringUtils.toString(scanRequest));
                ScanCartridgeResponse scanResponse = pluginLibraryService.scanCartridge(scanRequest);
                alerter.l7info(prefixedBy(library, drive, cartridge), "services.tape.cartridge.scan.response", String.valueOf(scanResponse));

                checkStoppedActivity(operation);

                // The final flag is true here and false in the no-UUID branch below.
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, scanResponse.getCartridge(), scanResponse.getBackupObjects(), true);
            } else {
                alerter.l7info(prefixedBy(library, drive, cartridge), "services.tape.cartridge.scan.cancel", StringUtils.toString(cartridge));
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, null, null, false);
            }

            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                new TapeLibraryScanCartridgeSucceededEvent(cartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));

            try {
                // The cartridge is returned only when the scan started from a slot and is not part
                // of a job. A mail slot is not reused as the target, so null is passed instead.
                if (drive != null && request.getJob() == null && slot != null) {
                    if (TapeLibrarySlot.TYPE.MAIL_SLOT == slot.getType()) {
                        slot = null;
                    }
                    unloadTapeCartridgeOperation.run(UnloadTapeCartridgeRequest.createRequestForOperation(cartridge,
                        slot, ErrorInfoRequest.ACTION.SCAN));
                    drive = gr.reattach(drive);
                }
            } catch (Throwable t2) {
                alerter.error(t2);
            }

            alerter.l7info(prefixedBy(library, drive, cartridge), "services.tape.cartridge.scan.finished",
                CommonUtils.getNoneOnEmptyName(cartridge), Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(library, drive, cartridge),
                "services.tape.cartridge.scan.failed", CommonUtils.getNoneOnEmptyName(cartridge), Utils.getDescription(t));
            alerter.error(t);

            // Stopped runs set the status back to ONLINE. A duplicate leaves the status of the
            // running scan as is. Other failures go through updateOnFailedAction below.
            if (t instanceof StoppedTapeOperationException || t instanceof StoppedActionException) {
                cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            }

            String failedReason = "";

            // For stopped runs, the failure reason is the stopped event's title.
            if (t instanceof StoppedTapeOperationException || t instanceof StoppedActionException) {
                TapeLibraryScanCartridgeStoppedEvent stoppedEvent = new TapeLibraryScanCartridgeStoppedEvent(operation.getTapeCartridge(),
                    operation.getUuid(), request.getInitiator(), request.getInitiatorUser());
                failedReason = stoppedEvent.getTitle();
                alerter.eventInfo(EventConstants.SOURCE.TAPE, stoppedEvent);
            } else if (t instanceof DuplicateOperationException) {
                failedReason = Utils.getDescription(t);
                alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeLibraryScanCartridgeFailedEvent(cartridge, operationUuid, failedReason, request.getInitiator(), request.getInitiatorUser()));
            } else {
                // The error info is built with a null destination and ACTION.SCAN, and it supplies
                // both the alert used as the reason and the alarm.
                ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, drive, null, cartridge, ErrorInfoRequest.ACTION.SCAN);
                failedReason = response.getAlert();

                TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());

                if (!(t instanceof TapeCartridgeDiffIdentifierException)) {
                    cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
                }
                // A TapeLibraryMoveCartridgeException comes from the load or unload step, whose
                // own catch already raises the alarm unless its request was silent.
                if (!(t instanceof TapeLibraryMoveCartridgeException)) {
                    createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
                }

                alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeLibraryScanCartridgeFailedEvent(cartridge, operationUuid, response.getAlarmDescription(), request.getInitiator(), request.getInitiatorUser()));
            }

            // Every failure, including a stop, reaches the caller as TapeLibraryServiceException
            // carrying the reason chosen above.
            throw new TapeLibraryServiceException(failedReason);

        } finally {
            // Unlike the load operation, the scan always unregisters its operation, because it
            // never reuses an existing one.
            operationService.unregister(operation);
            tapeLibraryOperationService.clearOperationInQueue(library, cartridge, locks, "scan");
        }
    }

}
