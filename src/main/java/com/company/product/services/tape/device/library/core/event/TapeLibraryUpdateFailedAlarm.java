/*
 * Builds the alarm for a failed library refresh, with the library's name and a reason text.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * A refresh of a library failed; unique, so a new failure replaces the open one.
 */
@EventObject(uuid = "EF3344699FC921A00D3D75E0DA395220", id = "TapeLibraryUpdateFailedAlarm", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryUpdateFailedAlarm extends AbstractTapeLibraryEvent {

    public TapeLibraryUpdateFailedAlarm(TapeLibrary tapeLibrary, String reason) {
        // No job is passed, so the alarm is tied only to the library.
        super(tapeLibrary, null);
        setL7Title("event.tape.library.update.failed.title");
        // The library must not be null, because its name is read here. The raw reason is passed
        // through the inherited getReason before it becomes the second description argument.
        setL7Description("event.tape.library.update.failed.text", tapeLibrary.getName(), getReason(reason));
    }
}
