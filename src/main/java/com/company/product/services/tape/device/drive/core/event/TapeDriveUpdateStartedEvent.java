/*
 * Builds the non-transient event logged when a drive refresh begins; unlike the failure alarm, it
 * is not flagged unique.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

/**
 * A refresh of a standalone drive started.
 */
@EventObject(uuid = "BC7F8639538EFB74EB68374ECE358325", id = "TapeDriveUpdateStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveUpdateStartedEvent extends AbstractTapeEvent {

    public TapeDriveUpdateStartedEvent(TapeDrive tapeDrive) {
        // Hands the drive to the base event before the text keys are set.
        super(tapeDrive);
        setL7Title("event.tape.drive.update.started.title");
        // Needs a non-null drive, as its name fills the description.
        setL7Description("event.tape.drive.update.started.text", tapeDrive.getName());
    }
}
