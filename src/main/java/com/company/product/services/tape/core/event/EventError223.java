/*
 * Persistent event asking for a library refresh after its drives or slots changed.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * The configuration of a library changed (drives or slots were added or removed); it needs to
 * be refreshed.
 */
@EventObject(uuid = "9684CD288037E7BC1F9B9A9B3989DBDB", id = "error223", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError223 extends AbstractTapeEvent {

    public EventError223(TapeLibrary library) {
        super(library);
        setL7Title("notification.error223.title", this.deviceName, this.deviceType);
        // No job, action or reason: both texts carry only the library's name and type.
        setL7Description("notification.error223.text", this.deviceName, this.deviceType);
    }
}
