/*
 * Persistent event for a failed action on a cartridge in a tape device. The job, cartridge and
 * reason are all optional.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * An action on a cartridge in a tape device failed.
 */
@EventObject(uuid = "59FDA652E6F6088E193CEC3DEFF22A2C", id = "error228", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError228 extends AbstractTapeEvent {

    public EventError228(@N Job job, TapeDevice device, @N TapeCartridge cartridge, String action, @N String reason) {
        super(job, device, cartridge);
        setL7Title("notification.error228.title", action, this.deviceName, this.deviceType);
        // A null cartridge gives a null name argument. The reason passes through the inherited
        // getReason, which receives null when no reason was given.
        setL7Description("notification.error228.text", this.deviceName, this.deviceType, action, cartridge == null ? null : cartridge.getName(), getReason(reason));
    }
}
