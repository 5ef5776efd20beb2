/*
 * Builds the non-transient event for a successful erase, with the same constructor shape as the
 * start event and no failure reason.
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
 * The erasing of a cartridge in a standalone drive succeeded.
 */
@EventObject(uuid = "0C1199DFD7941F472953137C5AD72061", id = "TapeDriveEraseCartridgeSucceededEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveEraseCartridgeSucceededEvent extends AbstractTapeEvent {

    public TapeDriveEraseCartridgeSucceededEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // The base event takes the cartridge and the operation context; deviceName is inherited
        // and read only after this call.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // The device name is the sole argument to the title key.
        setL7Title("event.tape.drive.erase.cartridge.succeeded.title", this.deviceName);
        // It is likewise the description's only argument, so both texts name the same drive.
        setL7Description("event.tape.drive.erase.cartridge.succeeded.text", this.deviceName);
    }
}
