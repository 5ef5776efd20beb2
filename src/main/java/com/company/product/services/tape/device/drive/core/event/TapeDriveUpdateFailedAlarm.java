/*
 * Builds a non-transient, unique alarm for a failed drive refresh, holding message keys with their
 * arguments.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

/**
 * A refresh of a standalone drive failed; unique, so a new failure replaces the open one.
 */
@EventObject(uuid = "4981C4524F7A757396EA43127C418B67", id = "TapeDriveUpdateFailedAlarm", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveUpdateFailedAlarm extends AbstractTapeEvent {

    public TapeDriveUpdateFailedAlarm(TapeDrive tapeDrive, String reason) {
        // The base event is given the drive first, as Java requires before any setter runs.
        super(tapeDrive);
        setL7Title("event.tape.drive.update.failed.title");
        // The drive must not be null, since its name is read here; the reason goes through the
        // inherited getReason.
        setL7Description("event.tape.drive.update.failed.text", tapeDrive.getName(), getReason(reason));
    }
}
