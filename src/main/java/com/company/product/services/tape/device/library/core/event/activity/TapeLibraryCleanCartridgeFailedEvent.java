/*
 * Builds the event raised when cleaning a library drive with a cleaning cartridge fails. The
 * constructor fills the inherited event state first, then sets a localized title and description
 * from message keys.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;

/**
 * Cleaning a drive of a library with a cleaning cartridge failed, for the given reason.
 */
@EventObject(uuid = "83A69383C3D03AAB60E362977DCBDE78", id = "TapeLibraryCleanCartridgeFailedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryCleanCartridgeFailedEvent extends AbstractTapeEvent {

    public TapeLibraryCleanCartridgeFailedEvent(TapeCartridge cartridge, TapeLibraryDrive drive, String failedReason) {
        // No operation uuid and no initiating user are passed, and the initiator is fixed to
        // SYSTEM because this constructor takes no initiator argument.
        super(cartridge, null, AbstractRequest.INITIATOR.SYSTEM, null);
        setL7Title("event.tape.library.clean.cartridge.failed.title", this.deviceName);
        // Only the drive's name is used, so drive must be non-null. The arguments follow the key
        // as device name, drive name, reason.
        setL7Description("event.tape.library.clean.cartridge.failed.text", this.deviceName, drive.getName(), getReason(failedReason));
    }
}
