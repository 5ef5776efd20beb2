/*
 * Builds the persistent event that reports the start of a cartridge write in a standalone drive.
 * The base class gets the cartridge, operation uuid, initiator and optional user. The title and
 * description are then set from message keys with the device name.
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
 * The writing of a cartridge in a standalone drive started; the operation uuid ties the later events of the
 * same writing to it.
 */
@EventObject(uuid = "08381D2FFE75B326DEF0F1F784DA9AE7", id = "TapeDriveWriteCartridgeStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveWriteCartridgeStartedEvent extends AbstractTapeEvent {

    // initiatorUser is marked @N and may be null; it is passed on to the base as given.
    public TapeDriveWriteCartridgeStartedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        super(cartridge, operationUuid, initiator, initiatorUser);
        // Runs after super because deviceName is an inherited field.
        setL7Title("event.tape.drive.write.cartridge.started.title", this.deviceName);
        setL7Description("event.tape.drive.write.cartridge.started.text", this.deviceName);
    }
}
