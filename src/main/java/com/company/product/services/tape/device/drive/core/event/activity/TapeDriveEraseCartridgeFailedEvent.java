/*
 * Builds the non-transient event recorded when erasing a drive's cartridge fails, carrying the
 * operation uuid, who started the erase and why it failed.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;

/**
 * The erasing of a cartridge in a standalone drive failed, for the given reason.
 */
@EventObject(uuid = "89BD764402289AE1E009D0AF98CEF019", id = "TapeDriveEraseCartridgeFailedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveEraseCartridgeFailedEvent extends AbstractTapeEvent {

    public TapeDriveEraseCartridgeFailedEvent(TapeCartridge cartridge, String operationUuid, String failedReason, AbstractRequest.INITIATOR initiator,
            @N AccountInfo initiatorUser) {
        // The base event is built from the cartridge, operation uuid, initiator and initiator
        // account; the inherited deviceName is read only after this call.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // The title key takes the device name as its one argument.
        setL7Title("event.tape.drive.erase.cartridge.failed.title", this.deviceName);
        // The description takes the device name and then the failure reason passed through
        // getReason, in that order.
        setL7Description("event.tape.drive.erase.cartridge.failed.text", this.deviceName, getReason(failedReason));
    }
}
