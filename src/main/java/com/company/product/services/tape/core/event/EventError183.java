/*
 * Persistent event for a cartridge that is write protected or unusable in the device during an
 * action.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * The cartridge needed by an action is write protected or not usable in the device.
 */
@EventObject(uuid = "287A7C707BC58812E63D7CAF029180E9", id = "error183", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError183 extends AbstractTapeEvent {

    public EventError183(@N Job job, TapeDevice device, TapeCartridge cartridge, String action) {
        super(job, device, cartridge);
        // The cartridge is required: its name goes into both the title and the description, so a
        // null cartridge fails here with NullPointerException. The title names the action and the
        // cartridge, not the device.
        setL7Title("notification.error183.title", action, cartridge.getName());
        setL7Description("notification.error183.text", this.deviceName, this.deviceType, action, cartridge.getName());
    }
}
