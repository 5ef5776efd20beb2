/*
 * Persistent event for a cartridge that a tape device could not use during an action. The
 * cartridge is optional.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * A cartridge could not be used in a tape device during an action.
 */
@EventObject(uuid = "47DEBC841C434FCE4DC8CCB139A213A3", id = "error182", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError182 extends AbstractTapeEvent {

    public EventError182(@N Job job, TapeDevice device, String action, @N TapeCartridge cartridge) {
        // Passing the cartridge to the base ties the event to it as well as to the job and device.
        super(job, device, cartridge);
        setL7Title("notification.error182.title", action, this.deviceName, this.deviceType);
        // When the cartridge is null, the name argument is null too. The title never mentions the
        // cartridge.
        setL7Description("notification.error182.text", this.deviceName, this.deviceType, action, cartridge == null ? null : cartridge.getName());
    }
}
