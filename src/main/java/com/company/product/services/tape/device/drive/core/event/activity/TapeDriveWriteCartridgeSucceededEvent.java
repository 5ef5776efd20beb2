/*
 * Builds the persistent event that reports a successful cartridge write in a standalone drive. The
 * base constructor records the cartridge, operation uuid, initiator and optional user. The title
 * and description keys are then filled with the device name alone.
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
 * The writing of a cartridge in a standalone drive succeeded.
 */
@EventObject(uuid = "B7120D5AA8AF717A1EF933F8755A33A1", id = "TapeDriveWriteCartridgeSucceededEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveWriteCartridgeSucceededEvent extends AbstractTapeEvent {

    // Unlike the failed event, this one takes no reason; initiatorUser may be null.
    public TapeDriveWriteCartridgeSucceededEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        super(cartridge, operationUuid, initiator, initiatorUser);
        // deviceName is inherited, so it is read only after super has run.
        setL7Title("event.tape.drive.write.cartridge.succeeded.title", this.deviceName);
        setL7Description("event.tape.drive.write.cartridge.succeeded.text", this.deviceName);
    }
}
