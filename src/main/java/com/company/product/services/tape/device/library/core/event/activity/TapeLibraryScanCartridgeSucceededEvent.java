/*
 * Builds the event raised when scanning a cartridge in a library succeeds. The constructor passes
 * the same values as the scan started event to the superclass, then sets a localized title and
 * description, both of which carry the device name.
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
 * The scanning of a cartridge in a library succeeded.
 */
@EventObject(uuid = "C8369F7506E85EE29E7F4D6382FCDB17", id = "TapeLibraryScanCartridgeSucceededEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryScanCartridgeSucceededEvent extends AbstractTapeEvent {

    public TapeLibraryScanCartridgeSucceededEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // The title and description below depend on the inherited deviceName that this call
        // provides.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.scan.cartridge.succeeded.title", this.deviceName);
        // The device name is the only argument, matching the title.
        setL7Description("event.tape.library.scan.cartridge.succeeded.text", this.deviceName);
    }
}
