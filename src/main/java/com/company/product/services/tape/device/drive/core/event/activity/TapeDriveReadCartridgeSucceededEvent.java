/*
 * Builds the non-transient event closing a successful cartridge read; it is shaped like the start
 * and stop events, takes no reason and shares their operation uuid.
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
 * The reading of a cartridge in a standalone drive succeeded.
 */
@EventObject(uuid = "86EFB3A3AADC11421F97248BFA761386", id = "TapeDriveReadCartridgeSucceededEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveReadCartridgeSucceededEvent extends AbstractTapeEvent {

    public TapeDriveReadCartridgeSucceededEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // The base event is built first, from the cartridge and the operation context; deviceName,
        // inherited, is read only afterwards.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // The title key gets the device name as its single argument.
        setL7Title("event.tape.drive.read.cartridge.succeeded.title", this.deviceName);
        // The description key takes the same single argument.
        setL7Description("event.tape.drive.read.cartridge.succeeded.text", this.deviceName);
    }
}
