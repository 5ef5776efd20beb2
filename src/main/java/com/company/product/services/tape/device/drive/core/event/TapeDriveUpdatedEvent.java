/*
 * Event raised after a tape drive refresh succeeds. DiscoverTapeDriveOperation builds it with the
 * operation's duration in seconds and marks it transient when the request is silent. The
 * constructor sets the localised title and a description holding the drive name and the seconds
 * rendered by RenderingUtils.prettySeconds.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120007", id = "TapeDriveUpdatedEvent", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING })
public class TapeDriveUpdatedEvent extends AbstractTapeEvent {
  public TapeDriveUpdatedEvent(final TapeDrive tapeDrive, final int secondsSpent) {
    super(tapeDrive);
    setL7Title("event.tape.drive.updated.title");
    setL7Description("event.tape.drive.updated.text", tapeDrive.getName(), RenderingUtils.prettySeconds(secondsSpent));
  }
}
