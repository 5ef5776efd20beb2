/*
 * Persistent event for a hardware failure of a tape device during an action. It is registered
 * under a fixed uuid and id, and allows info, error and warning severities.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * A tape device reported a hardware failure during an action.
 */
@EventObject(uuid = "CF345BF049D9D18BC6DADC3D07AFBCDF", id = "error178", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError178 extends AbstractTapeEvent {

    public EventError178(@N Job job, TapeDevice device, String action) {
        super(job, device);
        // deviceName and deviceType are filled by the base constructor, so they are read only
        // after super runs. The title places the action first; the description places it last.
        setL7Title("notification.error178.title", action, this.deviceName, this.deviceType);
        setL7Description("notification.error178.text", this.deviceName, this.deviceType, action);
    }
}
