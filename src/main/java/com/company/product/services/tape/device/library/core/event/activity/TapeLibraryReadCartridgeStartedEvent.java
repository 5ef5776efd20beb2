/*
 * Builds the event raised when reading a cartridge in a library begins. The superclass stores the
 * cartridge, operation uuid, initiator and user; afterwards the title and description are set from
 * message keys using the device name alone.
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
 * The reading of a cartridge in a library started; the operation uuid ties the later events of the
 * same reading to it.
 */
@EventObject(uuid = "60EB3F8EABA7F4D9E66B081A0ED768A1", id = "TapeLibraryReadCartridgeStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryReadCartridgeStartedEvent extends AbstractTapeEvent {

    public TapeLibraryReadCartridgeStartedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // The inherited deviceName is read right after this call, which is why the title and
        // description are set only here.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.read.cartridge.started.title", this.deviceName);
        // The same device name is given to both title and description, so their texts need the
        // same single placeholder.
        setL7Description("event.tape.library.read.cartridge.started.text", this.deviceName);
    }
}
