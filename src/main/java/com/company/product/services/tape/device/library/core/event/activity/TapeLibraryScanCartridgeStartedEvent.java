/*
 * Builds the event raised when scanning a cartridge in a library begins. The cartridge, operation
 * uuid, initiator and user go to the superclass first; the title and description are then set from
 * message keys using the device name.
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
 * The scanning of a cartridge in a library started; the operation uuid ties the later events of the
 * same scanning to it.
 */
@EventObject(uuid = "82B6CA0401A10BDF064B148BA04754E4", id = "TapeLibraryScanCartridgeStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryScanCartridgeStartedEvent extends AbstractTapeEvent {

    public TapeLibraryScanCartridgeStartedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // The inherited deviceName is usable only after the superclass constructor returns, so
        // this call has to come first.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.scan.cartridge.started.title", this.deviceName);
        // Title and description take the same single device name argument.
        setL7Description("event.tape.library.scan.cartridge.started.text", this.deviceName);
    }
}
