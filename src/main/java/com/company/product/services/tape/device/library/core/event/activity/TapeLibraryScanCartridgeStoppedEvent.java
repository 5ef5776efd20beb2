/*
 * Builds the event raised when scanning a cartridge in a library is stopped. It takes the
 * parameters of the scan started event, so one operation uuid can serve both, and it differs from
 * the succeeded event only in its message keys.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;

/**
 * The scanning of a cartridge in a library was stopped.
 */
@EventObject(uuid = "1071676FA4F59CECDFB500A2D0F2D2C4", id = "TapeLibraryScanCartridgeStoppedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryScanCartridgeStoppedEvent extends AbstractTapeEvent {

    public TapeLibraryScanCartridgeStoppedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // Runs before the inherited deviceName is read in the next two lines.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.scan.cartridge.stopped.title", this.deviceName);
        // Unlike the failed event, no reason argument is passed here.
        setL7Description("event.tape.library.scan.cartridge.stopped.text", this.deviceName);
    }
}
