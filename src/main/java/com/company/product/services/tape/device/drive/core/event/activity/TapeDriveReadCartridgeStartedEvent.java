/*
 * Builds the non-transient event opening a cartridge read in a standalone drive; its constructor
 * takes no reason, only the cartridge and the operation context.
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
 * The reading of a cartridge in a standalone drive started; the operation uuid ties the later events of the
 * same reading to it.
 */
@EventObject(uuid = "9114E21A6B9EA4A31097B530621D05FD", id = "TapeDriveReadCartridgeStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveReadCartridgeStartedEvent extends AbstractTapeEvent {

    public TapeDriveReadCartridgeStartedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // The base event receives the cartridge, the operation uuid, the initiator kind and the
        // account; deviceName is inherited and read after this.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // Only the device name fills the title key, read.cartridge.started.
        setL7Title("event.tape.drive.read.cartridge.started.title", this.deviceName);
        // The description takes the same single argument and no reason.
        setL7Description("event.tape.drive.read.cartridge.started.text", this.deviceName);
    }
}
