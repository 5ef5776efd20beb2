/*
 * Builds the non-transient event for a cartridge read that was stopped; it differs from the
 * succeeded event only in its message keys.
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
 * The reading of a cartridge in a standalone drive was stopped.
 */
@EventObject(uuid = "FE6FD503768353C6A1A0108DE610DC2F", id = "TapeDriveReadCartridgeStoppedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveReadCartridgeStoppedEvent extends AbstractTapeEvent {

    public TapeDriveReadCartridgeStoppedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // Cartridge, operation uuid, initiator and account go to the base event; the inherited
        // deviceName is used after this call.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // The title's only argument is the device name.
        setL7Title("event.tape.drive.read.cartridge.stopped.title", this.deviceName);
        // No reason is passed, so the description names only the drive.
        setL7Description("event.tape.drive.read.cartridge.stopped.text", this.deviceName);
    }
}
