/*
 * Persistent event for a cartridge that an action needs but that is not in the device.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * The cartridge needed by an action is not in the device.
 */
@EventObject(uuid = "37A813DD10CE9E2DCB00610F80D6802C", id = "error218", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError218 extends AbstractTapeEvent {

    public EventError218(@N Job job, TapeDevice device, TapeCartridge cartridge, String action) {
        super(job, device, cartridge);
        // A null cartridge fails here with NullPointerException, because its name is read for both
        // texts.
        setL7Title("notification.error218.title", action, cartridge.getName());
        setL7Description("notification.error218.text", this.deviceName, this.deviceType, action, cartridge.getName());
    }
}
