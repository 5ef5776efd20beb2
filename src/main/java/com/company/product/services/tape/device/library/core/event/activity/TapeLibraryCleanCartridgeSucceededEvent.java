/*
 * Builds the event raised when a library drive has been cleaned with a cleaning cartridge. Its
 * parameters match the cleaning started event, so a caller can pass the same operation uuid and
 * initiator to both and link the two records.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;

/**
 * Cleaning a drive of a library with a cleaning cartridge succeeded.
 */
@EventObject(uuid = "3BF7A27D10997561F8C60A5A64D6FC43", id = "TapeLibraryCleanCartridgeSucceededEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryCleanCartridgeSucceededEvent extends AbstractTapeEvent {

    // The drive is not handed to the superclass; only its name is used further down.
    public TapeLibraryCleanCartridgeSucceededEvent(TapeCartridge cartridge, TapeLibraryDrive drive, String operationUuid, AbstractRequest.INITIATOR initiator,
            @N AccountInfo initiatorUser) {
        // This must come first, because deviceName, used by the title and description, is
        // inherited state that the superclass constructor sets.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.clean.cartridge.succeeded.title", this.deviceName);
        // The values follow the key as device name, then drive name. The text stored under the key
        // has to expect them in that order.
        setL7Description("event.tape.library.clean.cartridge.succeeded.text", this.deviceName, drive.getName());
    }
}
