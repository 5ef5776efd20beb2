/*
 * Event recorded when a tape drive has been attached. It is flagged non-transient and accepts
 * info, warning or error severity. The constructor takes the drive and a seconds count, and fills
 * the localised title and description. The description carries the drive name and the seconds
 * rendered by RenderingUtils.prettySeconds.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120003", id = "TapeDriveAttachedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TapeDriveAttachedEvent extends AbstractTapeEvent {
  public TapeDriveAttachedEvent(final TapeDrive tapeDrive, final int secondsSpent) {
    super(tapeDrive);
    setL7Title("event.tape.drive.attached.title");
    setL7Description("event.tape.drive.attached.text", tapeDrive.getName(), RenderingUtils.prettySeconds(secondsSpent));
  }
}
