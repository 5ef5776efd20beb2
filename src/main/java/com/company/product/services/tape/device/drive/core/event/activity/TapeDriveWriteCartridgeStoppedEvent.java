/*
 * Builds the persistent event that reports a stopped cartridge write in a standalone drive. Like
 * the started and succeeded events, it carries no reason. The base constructor takes the
 * cartridge, operation uuid, initiator and optional user, and only the device name fills the title
 * and description keys.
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
 * The writing of a cartridge in a standalone drive was stopped.
 */
@EventObject(uuid = "74D1B9797E62C3630ED5A141618B5640", id = "TapeDriveWriteCartridgeStoppedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveWriteCartridgeStoppedEvent extends AbstractTapeEvent {

    public TapeDriveWriteCartridgeStoppedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        super(cartridge, operationUuid, initiator, initiatorUser);
        // Must follow super, because deviceName is inherited from the base event.
        setL7Title("event.tape.drive.write.cartridge.stopped.title", this.deviceName);
        setL7Description("event.tape.drive.write.cartridge.stopped.text", this.deviceName);
    }
}
