/*
 * Persistent event announcing that a tape library was detached, allowing info, warning and error
 * severity. Its localized title is fixed, and its description takes the library name and the
 * elapsed time.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120009", id = "TapeLibraryDetachedEvent", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class TapeLibraryDetachedEvent extends AbstractTapeLibraryEvent {

    public TapeLibraryDetachedEvent(TapeLibrary tapeLibrary, int secondsSpent) {
        super(tapeLibrary, null);
        setL7Title("event.tape.library.detached.title");
        // RenderingUtils.prettySeconds renders secondsSpent before it is placed after the library
        // name in the localized text.
        setL7Description("event.tape.library.detached.text", tapeLibrary.getName(),
                RenderingUtils.prettySeconds(secondsSpent));
    }

}
