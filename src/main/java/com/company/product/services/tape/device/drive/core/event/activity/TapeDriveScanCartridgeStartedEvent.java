/*
 * Builds the non-transient event for the start of a cartridge scan in a standalone drive, naming
 * the drive in both title and description.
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
 * The scanning of a cartridge in a standalone drive started; the operation uuid ties the later events of the
 * same scanning to it.
 */
@EventObject(uuid = "A02708ED03D6C28FC91A78B99160D1EA", id = "TapeDriveScanCartridgeStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveScanCartridgeStartedEvent extends AbstractTapeEvent {

    public TapeDriveScanCartridgeStartedEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser) {
        // Passes the cartridge with the operation uuid, initiator and account to the base event;
        // the inherited deviceName is read after the call returns.
        super(cartridge, operationUuid, initiator, initiatorUser);
        // Both keys use the scan.cartridge.started prefix.
        setL7Title("event.tape.drive.scan.cartridge.started.title", this.deviceName);
        // Unlike the failed scan event, no reason follows the device name.
        setL7Description("event.tape.drive.scan.cartridge.started.text", this.deviceName);
    }
}
