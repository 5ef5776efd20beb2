/*
 * Builds the persistent event that reports a failed cartridge write in a standalone drive. The
 * constructor passes the cartridge, operation uuid, initiator and optional user to
 * AbstractTapeEvent. It then fills the title and description from message keys.
 */
package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;

/**
 * The writing of a cartridge in a standalone drive failed, for the given reason.
 */
@EventObject(uuid = "39D05113222234D1498499BA39B52ABD", id = "TapeDriveWriteCartridgeFailedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveWriteCartridgeFailedEvent extends AbstractTapeEvent {

    public TapeDriveWriteCartridgeFailedEvent(TapeCartridge cartridge, String operationUuid, String failedReason, AbstractRequest.INITIATOR initiator,
            @N AccountInfo initiatorUser) {
        super(cartridge, operationUuid, initiator, initiatorUser);
        // deviceName is inherited and is read only after super returns, so these calls must stay
        // below it.
        setL7Title("event.tape.drive.write.cartridge.failed.title", this.deviceName);
        // Only the failure text takes a second argument: the reason, after it has passed through
        // getReason.
        setL7Description("event.tape.drive.write.cartridge.failed.text", this.deviceName, getReason(failedReason));
    }
}
