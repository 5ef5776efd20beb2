/*
 * Builds the event raised when scanning a cartridge in a library fails. The superclass receives
 * the cartridge, operation uuid, initiator and user, and then a localized title and a description
 * that includes the failure reason are set.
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
 * The scanning of a cartridge in a library failed, for the given reason.
 */
@EventObject(uuid = "CDAB4E80353F0F2A8B072EBEC15D3816", id = "TapeLibraryScanCartridgeFailedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryScanCartridgeFailedEvent extends AbstractTapeEvent {

    // failedReason is the third parameter, between the operation uuid and the initiator, unlike
    // the scan started and stopped events.
    public TapeLibraryScanCartridgeFailedEvent(TapeCartridge cartridge, String operationUuid, String failedReason, AbstractRequest.INITIATOR initiator,
            @N AccountInfo initiatorUser) {
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.scan.cartridge.failed.title", this.deviceName);
        // The description receives the device name first, then the value returned by the inherited
        // getReason for failedReason.
        setL7Description("event.tape.library.scan.cartridge.failed.text", this.deviceName, getReason(failedReason));
    }
}
