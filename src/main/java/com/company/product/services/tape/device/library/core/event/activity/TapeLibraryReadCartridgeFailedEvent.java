/*
 * Builds the event raised when reading a cartridge in a library fails. The inherited state is
 * filled from the cartridge, operation uuid, initiator and user, then a localized title and a
 * description carrying the failure reason are set.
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
 * The reading of a cartridge in a library failed, for the given reason.
 */
@EventObject(uuid = "AD4C0FFAC9A606F408D13AF30E65E5FE", id = "TapeLibraryReadCartridgeFailedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryReadCartridgeFailedEvent extends AbstractTapeEvent {

    // The reason comes third, before the initiator, which differs from the read started and
    // stopped events.
    public TapeLibraryReadCartridgeFailedEvent(TapeCartridge cartridge, String operationUuid, String failedReason, AbstractRequest.INITIATOR initiator,
            @N AccountInfo initiatorUser) {
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.read.cartridge.failed.title", this.deviceName);
        // The failure text is not used raw: it passes through the inherited getReason, and its
        // result follows the device name.
        setL7Description("event.tape.library.read.cartridge.failed.text", this.deviceName, getReason(failedReason));
    }
}
