/*
 * Writes an initialization to a cartridge that is already in a drive. It marks the cartridge
 * WRITING, has the plugin service build an InitializeCartridgeRequest from the library, the drive
 * and the previous cartridge UUID, sends it through the library plugin and stores the resulting
 * UUIDs and the library block size on the cartridge. Unlike the erase operation, it takes no locks
 * and moves no cartridge. Any failure is logged, turned into a failed-initialize update and an
 * alarm, and rethrown as TapeLibraryServiceException.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * <p>
 * A class that contains the algorithm for initialising a tape cartridge.
 * </p>
 */

@Component("LibraryInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    /**
     * @param request
     *            request for initialize tape cartridge
     * @throws TapeLibraryServiceException
     *             in case of problem in the tape library
     * @throws TapeCartridgeServiceException
     *             in case of problem with the tape cartridge
     */
    public void run(InitTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        // The drive is looked up from the cartridge's current position, and nothing here loads the
        // cartridge into a drive.
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);

        try {
            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.starts", request.getInitiator(), StringUtils
                    .toString(cartridge));
            // WRITING is set before the plugin call. On failure, updateOnFailedInitialize replaces
            // it.
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
            InitializeCartridgeRequest icr = tapeLibraryPluginService.createTapeInitiatingRequest(library, drive, request.getPreviousCartridgeUuid());
            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.requests", StringUtils.toString(icr));
            tapeLibraryPluginService.getPluginTapeLibraryService(library.getId()).initializeCartridge(icr);
            // Both UUIDs are read back from the request object after the plugin call, and the
            // block size comes from the library.
            cartridge = tapeCartridgeService.updateOnSucceededInitialize(cartridge, icr.getCartridgeUuid(), icr.getPreviousCartridgeUuid(),
                    library.getBlockSize());

            alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.init.failed", Utils.getDescription(t));
            alerter.error(t);

            // publish error alarm
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, drive, null, cartridge, ErrorInfoRequest.ACTION.INITIALIZE);
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            // The write-protection check is passed along with the state, so a single update
            // records both.
            tapeCartridgeService.updateOnFailedInitialize(cartridge, stateInfo, isFailedByWriteProtected(t));
            createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
            // Callers receive only the alert text, not the original throwable.
            throw new TapeLibraryServiceException(response.getAlert());
        }
    }

}
