/*
 * Persistent event for a drive or slot that is empty when an action needs it full, or full when it
 * must be empty.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * A component of a tape device is empty or full when an action needs the opposite; the index
 * names the drive or slot, if any.
 */
@EventObject(uuid = "384242B407F0E1E5DC0FD527F32F53A9", id = "error217", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError217 extends AbstractTapeEvent {

    public EventError217(@N Job job, TapeDevice device, String action, String component, @N String index, String reasonType) {
        super(job, device);
        setL7Title("notification.error217.title", action, this.deviceName, this.deviceType);
        // The index is passed as is, so a component without a drive or slot number gets a null
        // index. reasonType carries whether the component was empty or full.
        setL7Description("notification.error217.text", this.deviceName, this.deviceType, action, component, index, reasonType);
    }
}
