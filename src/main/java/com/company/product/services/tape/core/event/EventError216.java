/*
 * Persistent event for a busy drive, changer or slot of a tape device.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * A component of a tape device (its drive, changer or a slot) is busy.
 */
@EventObject(uuid = "CC8176FE8978C3DB628C26ADB8FC15C0", id = "error216", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError216 extends AbstractTapeEvent {

    public EventError216(@N Job job, TapeDevice device, String action, String component) {
        super(job, device);
        setL7Title("notification.error216.title", action, this.deviceName, this.deviceType);
        // The component is free text from the caller and appears only in the description.
        setL7Description("notification.error216.text", this.deviceName, this.deviceType, action, component);
    }
}
