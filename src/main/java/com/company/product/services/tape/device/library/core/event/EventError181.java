/*
 * Builds a notification about a stuck cartridge, naming the library, the cartridge and the
 * component it is stuck in.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * A cartridge is stuck in a drive or slot of a library.
 */
@EventObject(uuid = "3F75FC0159DFE24176F419D5EF2A5FBA", id = "error181", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError181 extends AbstractTapeEvent {

    public EventError181(@N Job job, TapeLibrary library, TapeCartridge cartridge, String component) {
        super(job, library, cartridge);
        // This runs after super, which fills deviceName and deviceType from the library. The
        // cartridge is dereferenced here, so it must not be null. The title arguments are the
        // cartridge name, the device name and the device type, in that order.
        setL7Title("notification.error181.title", cartridge.getName(), this.deviceName, this.deviceType);
        // The description uses a different order from the title: device name, device type,
        // cartridge name, then the component string. The localized text must use its placeholders
        // to match this order.
        setL7Description("notification.error181.text", this.deviceName, this.deviceType, cartridge.getName(), component);
    }
}
