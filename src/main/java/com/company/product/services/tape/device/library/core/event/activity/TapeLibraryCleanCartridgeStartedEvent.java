/*
 * Builds the event raised when cleaning of a library drive with a cleaning cartridge begins. The
 * superclass records the cartridge, operation uuid, initiator and initiating user, and the
 * localized title and description are set from message keys afterwards.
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
 * Cleaning a drive of a library with a cleaning cartridge started.
 */
@EventObject(uuid = "ED14C5E658FBA7A05D5EDCE27CE8E9E4", id = "TapeLibraryCleanCartridgeStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryCleanCartridgeStartedEvent extends AbstractTapeEvent {

    public TapeLibraryCleanCartridgeStartedEvent(TapeCartridge cartridge, TapeLibraryDrive drive, String operationUuid, AbstractRequest.INITIATOR initiator,
            @N AccountInfo initiatorUser) {
        // The superclass constructor runs first, so the inherited deviceName read in the next two
        // lines holds whatever value it set there.
        super(cartridge, operationUuid, initiator, initiatorUser);
        setL7Title("event.tape.library.clean.cartridge.started.title", this.deviceName);
        // Unlike the title, the description also carries the drive name, so drive must not be null
        // here.
        setL7Description("event.tape.library.clean.cartridge.started.text", this.deviceName, drive.getName());
    }
}
