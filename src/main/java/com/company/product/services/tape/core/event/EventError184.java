/*
 * Persistent event for a transporter that lost its connection to the tape device it serves.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter assigned to a tape device lost its connection to the device.
 */
@EventObject(uuid = "3C07D5B8F63BF113B1C08B99984B8D4B", id = "error184", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError184 extends AbstractTapeEvent {

    public EventError184(@N Job job, TapeDevice device, @N TransporterHost transporterHost) {
        super(job, device);
        // No action argument: the title names only the device.
        setL7Title("notification.error184.title", this.deviceName, this.deviceType);
        // A null transporter gives a null name argument, so the description is built without a
        // host name.
        setL7Description("notification.error184.text", this.deviceName, this.deviceType, transporterHost == null ? null : transporterHost.getName());
    }
}
