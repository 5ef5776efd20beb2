/*
 * Persistent event for a tape device that could not be reached during an action, registered under
 * a fixed uuid and id.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * A tape device could not be reached during an action.
 */
@EventObject(uuid = "97AC0BFA2ABF9EA7FAC8DEA0FC8C5F17", id = "error179", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError179 extends AbstractTapeEvent {

    public EventError179(@N Job job, TapeDevice device, String action) {
        super(job, device);
        // Uses the same argument order as error178: the action first in the title, after the
        // device name and type in the description.
        setL7Title("notification.error179.title", action, this.deviceName, this.deviceType);
        setL7Description("notification.error179.text", this.deviceName, this.deviceType, action);
    }
}
