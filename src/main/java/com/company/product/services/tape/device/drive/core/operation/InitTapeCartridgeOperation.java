/*
 * Initializes the cartridge loaded in its assigned drive. It marks the cartridge WRITING, has the
 * plugin service build an initialize request for the drive and the previous cartridge UUID, and
 * sends that request to the drive's plugin. On success it stores the request's UUIDs and the
 * drive's block size on the cartridge. No locks are taken here. On failure the error info decides
 * the state info and the alarm, the failed initialize is recorded along with whether the cause was
 * write protection, and the alert text is thrown.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DriveInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeDriveOperation {

    public void run(InitTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // These two lookups run outside the try, so if they fail, no failed-initialize update or
        // alarm is made.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        try {
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.starts",
                    request.getInitiator(), StringUtils.toString(cartridge));
            // Set before the plugin is contacted. If this update itself throws, the catch works
            // with the cartridge as it was reattached.
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
            TapeDriveService pluginTapeCartridge = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());
            InitializeCartridgeRequest initializeRequest = tapeDrivePluginService.createTapeInitiatingRequest(drive, request.getPreviousCartridgeUuid());
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.requests",
                    StringUtils.toString(initializeRequest));
            pluginTapeCartridge.initializeCartridge(initializeRequest);
            // The drive's block size is stored with the cartridge together with its current and
            // previous UUIDs.
            cartridge = tapeCartridgeService.updateOnSucceededInitialize(cartridge, initializeRequest.getCartridgeUuid(),
                    initializeRequest.getPreviousCartridgeUuid(), drive.getBlockSize());
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.init.failed",
                    Utils.getDescription(t));
            alerter.error(t);
            // The INITIALIZE action selects the error info for this kind of failure, and the
            // response supplies both the alarm and the alert text.
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge,
                    ErrorInfoRequest.ACTION.INITIALIZE);
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            // The write-protected flag is worked out from the throwable; the cartridge returned by
            // this update is not kept, because the method ends by throwing.
            tapeCartridgeService.updateOnFailedInitialize(cartridge, getGeneralState(t, response.getAlarm()), isFailedByWriteProtected(t));
            createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
            // Only the alert text reaches the caller; the original throwable was logged above but
            // is not chained.
            throw new TapeDriveServiceException(response.getAlert());
        }
    }
}
