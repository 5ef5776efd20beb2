/*
 * Builds the event raised when erasing a cartridge in a library completes. It takes exactly the
 * parameters of the erase started event, so the same operation uuid can be given to both; only the
 * message keys differ.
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
 * The erasing of a cartridge in a library succeeded.
 */
@EventObject(uuid = "93DB0C20B96999FF7876CE9AB0FAFC80", id = "TapeLibraryEraseCartridgeSucceededEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryEraseCartridgeSucceededEvent extends AbstractTapeEvent {

    public TapeLibraryEraseCartridgeSucceededEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // The inherited deviceName used below is available only after this call returns.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.erase.cartridge.succeeded.title", this.deviceName);
        // Device name is the sole argument, as in the title; no reason or drive name is part of
        // this text.
        setL7Description("event.tape.library.erase.cartridge.succeeded.text", this.deviceName);
    }
}
