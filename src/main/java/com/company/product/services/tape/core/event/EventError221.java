/*
 * Persistent event for a tape device that could not be attached; no job is involved.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * A tape device could not be attached.
 */
@EventObject(uuid = "E6BE4385D3422CDFF7F8BFA15131EFC5", id = "error221", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError221 extends AbstractTapeEvent {

    public EventError221(TapeDevice device, String reason) {
        super(device);
        setL7Title("notification.error221.title", this.deviceName, this.deviceType);
        // The raw reason string passes through the inherited getReason before it fills the
        // description.
        setL7Description("notification.error221.text", this.deviceName, this.deviceType, getReason(reason));
    }
}
