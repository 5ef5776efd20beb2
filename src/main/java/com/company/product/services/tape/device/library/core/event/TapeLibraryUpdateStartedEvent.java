/*
 * Builds the event that marks the start of a library refresh, with no job attached.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

/**
 * A refresh of a library started.
 */
@EventObject(uuid = "39FA14CC039343D86F6E6BC90D8E420E", id = "TapeLibraryUpdateStartedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryUpdateStartedEvent extends AbstractTapeLibraryEvent {

    public TapeLibraryUpdateStartedEvent(TapeLibrary tapeLibrary) {
        super(tapeLibrary, null);
        setL7Title("event.tape.library.update.started.title");
        // The library is dereferenced for its name, so it must not be null. The name is the only
        // description argument.
        setL7Description("event.tape.library.update.started.text", tapeLibrary.getName());
    }
}
