/*
 * An event that is kept and has INFO severity only. It carries the bundle's creation time and the
 * reset flag as read-only fields, and uses the creation time as the argument of its description
 * key.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * An export bundle was imported: when the bundle was made, and whether the custom states of the
 * jobs are to be reset.
 */
@EventObject(id = "bundle.import.finished", uuid = "6A0C2E4B8D1F4A7C9E3B5D7F1A2C4E6B", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BundleImportFinishedEvent extends AbstractEvent {

    // May be null; it is stored and passed on as given.
    private final DateTime bundleCreateTime;
    private final boolean resetCustomState;

    public BundleImportFinishedEvent(DateTime bundleCreateTime, boolean resetCustomState) {
        this.bundleCreateTime = bundleCreateTime;
        this.resetCustomState = resetCustomState;
        setL7Title("event.bundle.import.finished.title");
        // The creation time is the only value handed to the description key; the reset flag is
        // not.
        setL7Description("event.bundle.import.finished.text", bundleCreateTime);
    }

    public DateTime getBundleCreateTime() {
        return bundleCreateTime;
    }

    public boolean isResetCustomState() {
        return resetCustomState;
    }
}
