/*
 * Builds a notification that a drive needs cleaning. The tape device is required and the library
 * drive is optional.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;

/**
 * A drive of a tape device needs cleaning.
 */
@EventObject(uuid = "48B212C4F0BB0FE0E5938C1C6894DDEF", id = "error211", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError211 extends AbstractTapeEvent {

    public EventError211(@N Job job, TapeDevice device, @N TapeLibraryDrive drive) {
        // Only the device goes to the parent, so deviceName and deviceType describe the device and
        // not the drive.
        super(job, device);
        setL7Title("notification.error211.title", this.deviceName, this.deviceType);
        // The drive is nullable, so a null drive passes a null name as the third argument instead
        // of throwing. The localized description must cope with that empty slot.
        setL7Description("notification.error211.text", this.deviceName, this.deviceType, drive == null ? null : drive.getName());
    }
}
