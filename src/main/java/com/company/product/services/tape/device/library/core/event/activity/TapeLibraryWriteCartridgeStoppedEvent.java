/*
 * Builds the event raised when writing a cartridge in a library is stopped. Its parameters match
 * the write started event, so the same operation uuid can be passed, and only the message keys set
 * after the superclass call set it apart from the succeeded event.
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
 * The writing of a cartridge in a library was stopped.
 */
@EventObject(uuid = "8DB9C5C645B0E28E0E5D9C3DDA1F076D", id = "TapeLibraryWriteCartridgeStoppedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryWriteCartridgeStoppedEvent extends AbstractTapeEvent {

    public TapeLibraryWriteCartridgeStoppedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // Comes first so that the inherited deviceName is available for the title and description.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.write.cartridge.stopped.title", this.deviceName);
        // No reason is passed here, unlike the write failed event.
        setL7Description("event.tape.library.write.cartridge.stopped.text", this.deviceName);
    }
}
