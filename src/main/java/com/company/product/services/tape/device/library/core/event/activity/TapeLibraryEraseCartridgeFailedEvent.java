/*
 * Builds the event raised when erasing a cartridge in a library fails. The superclass records the
 * cartridge, operation uuid, initiator and user, then a localized title and a description that
 * includes the failure reason are set.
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
 * The erasing of a cartridge in a library failed, for the given reason.
 */
@EventObject(uuid = "A17F5E2A348847BD4DDEE8EDD459F3BD", id = "TapeLibraryEraseCartridgeFailedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryEraseCartridgeFailedEvent extends AbstractTapeEvent {

    // The parameter order differs from the erase started event: failedReason sits between the
    // operation uuid and the initiator, so callers must not pass the arguments positionally by
    // analogy.
    public TapeLibraryEraseCartridgeFailedEvent(TapeCartridge cartridge, String operationUuid, String failedReason, AbstractRequest.INITIATOR initiator,
            @N AccountInfo initiatorUser) {
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.erase.cartridge.failed.title", this.deviceName);
        // No drive is involved here. The description holds the device name and the value that the
        // inherited getReason derives from failedReason.
        setL7Description("event.tape.library.erase.cartridge.failed.text", this.deviceName, getReason(failedReason));
    }
}
