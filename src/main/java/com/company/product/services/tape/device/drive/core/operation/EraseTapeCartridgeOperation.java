/*
 * Erases a cartridge in its assigned drive. A FULL erase uses the ERASE_TAPE_CARTRIDGE lock
 * reason, and every other erase type uses MARK_AS_FREE_TAPE_CARTRIDGE. The run is registered as a
 * unique Operation keyed by the cartridge's inventory id, with a progress listener attached. The
 * cartridge is then set to ERASING, a started event is published, and drive and cartridge are
 * locked unless the request asks to skip locking. After the plugin erase, the service record is
 * updated, the header is re-read from the drive, and succeeded and erased events are published. On
 * failure a failed event carries the reason before the exception is thrown, and the finally block
 * unregisters the operation and releases the locks.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeErasedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DriveEraseTapeCartridgeOperation")
public class EraseTapeCartridgeOperation extends AbstractTapeDriveOperation {

    public void run(EraseTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockContainer finalLocks = null;
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        // Shared by the started, succeeded and failed events so that they can be matched to this
        // one run.
        String operationUuid = UUID.randomUUID().toString();
        Operation operation = null;
        try {
            boolean isFull = request.getEraseType() == AbstractTapeDeviceRequest.ERASE_TYPE.FULL;

            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.starts",
                    request.getEraseType(), request.getInitiator(), StringUtils.toString(cartridge));
            ProgressListener progressListener = getProgressListener();

            operation = new Operation(Lang.get("services.tape.cartridge.erase.operation", cartridgeName),
                    progressListener);
            // Registration comes before the ERASING status change. If it is refused with a
            // DuplicateOperationException, the catch block returns the cartridge to ONLINE instead
            // of recording a failure state and raising an alarm.
            operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);

            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING);
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeDriveEraseCartridgeStartedEvent(cartridge, operationUuid, request.getInitiator(),
                            request.getInitiatorUser()));
            LockOwner lockOwner = tapeDriveService.toLockOwner(Lang.get("services.tape.cartridge.erase.lock.owner"));
            LockContainer lockDrive, lockCartridge;
            LockingConstants.LOCK_REASON lockReason = isFull ? LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE
                    : LockingConstants.LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE;

            // With skipLocking set, neither lock is requested, finalLocks stays null and no
            // assertion is made, so the erase proceeds without this method holding any lock.
            lockDrive = null;
            if (!request.isSkipLocking()) {
                lockDrive = tapeDriveService.lockExclusive(drive, lockOwner, lockReason);
                finalLocks = lockDrive;
                // Checked right after the drive lock, so a drive lock that was not granted stops
                // the run before the cartridge is locked.
                LockUtils.assertLocked(finalLocks);
            }
            lockCartridge = null;
            if (!request.isSkipLocking()) {
                lockCartridge = tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(cartridge, lockOwner, lockReason, request.isBindToThread());
                finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);
            }
            if (!request.isSkipLocking()) {
                LockUtils.assertLocked(finalLocks);
            }
            // The service-level erase type is converted to the plugin's TAPE_CARTRIDGE_ERASE_TYPE,
            // and the cartridge is named by its plugin identifier rather than by the service
            // entity.
            EraseCartridgeRequest eraseCartridgeRequest = new EraseCartridgeRequest(
                    tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
                    DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType())
            );
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.request",
                    StringUtils.toString(eraseCartridgeRequest));
            tapeDrivePluginService.getPluginTapeDriveService(drive.getId()).eraseCartridge(eraseCartridgeRequest);
            // The record is updated only after the plugin erase has returned; the refreshed
            // cartridge then feeds the header update and the events below.
            cartridge = tapeCartridgeService.eraseCartridge(cartridge);
            // read updated header info
            try {
                TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());
                GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.requests",
                        StringUtils.toString(infoRequest));
                GetDriveInfoResponse infoResponse = pluginService.getDriveInfo(infoRequest);
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.response",
                        StringUtils.toString(infoResponse));
                // Drive info is read back after the erase, and its cartridge part is written into
                // the stored header so the record reflects the tape's new content.
                tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, infoResponse.getCartridge(), true);
            } catch (Throwable t2) {
                // a failed header refresh is only logged, the erase itself succeeded
                alerter.error(t2);
            }
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeDriveEraseCartridgeSucceededEvent(cartridge, operationUuid, request.getInitiator(),
                            request.getInitiatorUser()));
            // Unlike the succeeded event, this one uses the cartridge as the request supplied it,
            // together with whether the erase was FULL.
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeCartridgeErasedEvent(request.getTapeCartridge(), isFull,
                            authenticationService.getLoggedUser().getName()));
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.finished",
                    request.getEraseType(),
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.failed",
                    Utils.getDescription(t));
            alerter.error(t);
            // Whichever branch runs, this becomes both the reason in the failed event and the
            // message of the thrown exception.
            String failedReason = "";
            if (t instanceof DuplicateOperationException) {
                cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                failedReason = Utils.getDescription(t);
            } else {

                ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge,
                        ErrorInfoRequest.ACTION.ERASE);
                failedReason = response.getAlert();
                // The state info is derived from the throwable and the alarm, and that one value
                // drives both the failed-action update and the alarm's severity.
                TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
                cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
                createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));

            }
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeDriveEraseCartridgeFailedEvent(cartridge, operationUuid, failedReason,
                            request.getInitiator(), request.getInitiatorUser()));
            // The original throwable is not attached as a cause; callers see only the reason text.
            throw new TapeDriveServiceException(failedReason);
        } finally {
            // The operation is unregistered before the locks are released, and both steps run on
            // success, on a duplicate operation and on any other failure.
            operationService.unregister(operation);
            lockService.unlock(finalLocks);
        }
    }
}
