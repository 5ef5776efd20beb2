/*
 * Builds the non-transient event for a cartridge scan that was stopped, tied by operation uuid to
 * that scan's other events and taking no reason.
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
 * The scanning of a cartridge in a standalone drive was stopped.
 */
@EventObject(uuid = "05E62C7C84049ED1177D9CE8F3ABAD9C", id = "TapeDriveScanCartridgeStoppedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveScanCartridgeStoppedEvent extends AbstractTapeEvent {

    public TapeDriveScanCartridgeStoppedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // Cartridge and operation context go to the base event before the inherited deviceName is
        // read.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // The device name is the one title argument.
        setL7Title("event.tape.drive.scan.cartridge.stopped.title", this.deviceName);
        // The description also takes only the device name, so both texts name the same drive.
        setL7Description("event.tape.drive.scan.cartridge.stopped.text", this.deviceName);
    }
}
