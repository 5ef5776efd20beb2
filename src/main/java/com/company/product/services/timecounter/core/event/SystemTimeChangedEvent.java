/*
 * A persisted event, allowed at info or warning severity, that keeps the signed clock difference
 * in milliseconds and shows it in seconds in its description.
 */
package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The system clock was moved: it differs from the time that passed by the given milliseconds.
 */
@EventObject(id = "system.time.changed", uuid = "1B6E3F9A2C4D4E7F8A0B1C2D3E4F5A6B", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class SystemTimeChangedEvent extends AbstractEvent {

    // Signed: positive when the clock moved ahead of the time that passed, negative when it moved
    // back.
    private final long differenceMillis;

    public SystemTimeChangedEvent(long differenceMillis) {
        this.differenceMillis = differenceMillis;
        setL7Title("event.system.time.changed.title");
        // Integer division truncates toward zero and keeps the sign, so -600500 ms shows as -600
        // and 299999 ms would show as 299.
        setL7Description("event.system.time.changed.text", differenceMillis / 1000);
    }

    public long getDifferenceMillis() {
        return differenceMillis;
    }
}
