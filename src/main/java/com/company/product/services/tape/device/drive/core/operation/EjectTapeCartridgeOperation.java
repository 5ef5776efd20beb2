/*
 * Ejects a tape cartridge from the drive it is assigned to. It first locks the drive and then the
 * cartridge exclusively. It then asks that drive's plugin to eject the cartridge, records the
 * eject in the cartridge service and publishes a cartridge-ejected event. Any throwable is logged,
 * sets the cartridge's state info to WARNING, raises an alarm built from the error info and is
 * rethrown as a TapeDriveServiceException carrying only the alert text. Whatever locks were
 * gathered are released in the finally block, on success and on failure alike.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeEjectedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DriveEjectTapeCartridgeOperation")
public class EjectTapeCartridgeOperation extends AbstractTapeDriveOperation {

    public void run(EjectTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        // Taken before locking, so the seconds in the finished message include any time spent
        // waiting for locks.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Widened step by step as locks are granted, so the finally block releases exactly what
        // was held when a failure hit; if the first lock call fails, unlock is handed null.
        LockContainer finalLocks = null;
        // These two lookups sit outside the try, so a failure here skips the error handling, the
        // WARNING update and the alarm, and simply propagates.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        try {
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.eject.starts",
                    request.getInitiator(), StringUtils.toString(cartridge));
            LockOwner lockOwner = tapeDriveService.toLockOwner(Lang.get("services.tape.cartridge.eject.lock.owner"));
            LockContainer lockDrive, lockCartridge;
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE;
            lockDrive = tapeDriveService.lockExclusive(drive, lockOwner, lockReason);
            // Recorded before the cartridge is locked, so that a failing cartridge lock still lets
            // the finally block release the drive lock.
            finalLocks = lockDrive;

            lockCartridge = tapeCartridgeService.lockExclusive(cartridge, lockOwner, lockReason);
            // The merged container holds only the locks that were successfully granted, and it
            // replaces the drive-only container for the final unlock.
            finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);

            EjectCartridgeRequest ejectRequest = new EjectCartridgeRequest(
                    tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge));
            alerter.l7info(Options.prefixedBy(drive, cartridge),
                    "services.tape.cartridge.eject.request", StringUtils.toString(ejectRequest));
            // The physical eject comes first, and the cartridge record is changed only after the
            // plugin returns. A plugin failure therefore leaves the record untouched apart from
            // the WARNING state set in the catch.
            tapeDrivePluginService.getPluginTapeDriveService(drive.getId()).ejectCartridge(ejectRequest);
            cartridge = tapeCartridgeService.ejectCartridge(cartridge);
            alerter.eventInfo(EventConstants.SOURCE.TAPE,
                    new TapeCartridgeEjectedEvent(request.getTapeCartridge(),
                            authenticationService.getLoggedUser().getName()));
            alerter.l7info(Options.prefixedBy(drive, cartridge),
                    "services.tape.cartridge.eject.finished", CommonUtils.getNoneOnEmptyName(cartridge),
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.eject.failed",
                    Utils.getDescription(t));
            alerter.error(t);
            // Reassigned so that the error lookup and the alarm below work with the cartridge as
            // updated to WARNING.
            cartridge = tapeCartridgeService.updateStateInfo(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge,
                    ErrorInfoRequest.ACTION.EJECT);
            createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING, response.getAlarm(),
                    getAlarmSource(request.getJob()));
            // Only the alert text travels in the new exception; the original throwable is logged
            // above but not attached as a cause.
            throw new TapeDriveServiceException(response.getAlert());
        } finally {
            lockService.unlock(finalLocks);
        }
    }
}
