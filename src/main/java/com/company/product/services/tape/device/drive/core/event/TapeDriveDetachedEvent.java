/*
 * Event recorded when a tape drive has been detached, flagged non-transient and accepted at info,
 * warning or error severity. It keeps no state of its own: the constructor passes the drive to
 * AbstractTapeEvent and sets the localised title and description. The description gets the drive
 * name and a seconds count rendered by RenderingUtils.prettySeconds.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120004", id = "TapeDriveDetachedEvent", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TapeDriveDetachedEvent extends AbstractTapeEvent {
    public TapeDriveDetachedEvent(final TapeDrive tapeDrive, final int secondsSpent) {
        super(tapeDrive);
        setL7Title("event.tape.drive.detached.title");
        setL7Description("event.tape.drive.detached.text", tapeDrive.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
    }
}
