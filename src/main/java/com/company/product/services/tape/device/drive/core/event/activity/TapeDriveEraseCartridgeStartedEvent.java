/*
 * Builds the non-transient event for the start of an erase, naming the drive by the device name
 * the base event holds.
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
 * The erasing of a cartridge in a standalone drive started; the operation uuid ties the later events of the
 * same erasing to it.
 */
@EventObject(uuid = "9449443704828369E37719E8CE70CA1C", id = "TapeDriveEraseCartridgeStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveEraseCartridgeStartedEvent extends AbstractTapeEvent {

    public TapeDriveEraseCartridgeStartedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // Cartridge, operation uuid, initiator and account go to the base event first; deviceName,
        // an inherited field, is used only after.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // Title and description keys share the erase.cartridge.started prefix, and each receives
        // only the device name.
        setL7Title("event.tape.drive.erase.cartridge.started.title", this.deviceName);
        // No reason argument here, unlike the failed variant.
        setL7Description("event.tape.drive.erase.cartridge.started.text", this.deviceName);
    }
}
