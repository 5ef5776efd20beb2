/*
 * Builds the event raised when reading a cartridge in a library is stopped. The parameters are
 * those of the read started event, so the same operation uuid can be passed. Only the title and
 * description keys set after the superclass call tell it apart from the succeeded event.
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
 * The reading of a cartridge in a library was stopped.
 */
@EventObject(uuid = "AAC6DBB8CE789D2B57AEDFAEE9E26EE2", id = "TapeLibraryReadCartridgeStoppedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryReadCartridgeStoppedEvent extends AbstractTapeEvent {

    public TapeLibraryReadCartridgeStoppedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // Must precede the title and description calls, because they read the inherited
        // deviceName.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.read.cartridge.stopped.title", this.deviceName);
        // No reason is included, unlike the failed event.
        setL7Description("event.tape.library.read.cartridge.stopped.text", this.deviceName);
    }
}
