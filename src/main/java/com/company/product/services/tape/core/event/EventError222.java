/*
 * Persistent event for a tape device that could not be detached; no job is involved.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * A tape device could not be detached.
 */
@EventObject(uuid = "555FF155FC0CA40317A49C31C7C8AEC0", id = "error222", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError222 extends AbstractTapeEvent {

    public EventError222(TapeDevice device, Throwable t) {
        super(device);
        setL7Title("notification.error222.title", this.deviceName, this.deviceType);
        // Takes a Throwable instead of a string, and the inherited getReason turns it into the
        // description text.
        setL7Description("notification.error222.text", this.deviceName, this.deviceType, getReason(t));
    }
}
