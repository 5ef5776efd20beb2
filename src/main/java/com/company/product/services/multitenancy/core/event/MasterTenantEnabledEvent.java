/*
 * Counterpart of the disabled event for enabling: the same non-transient, job-less event shape,
 * with the state change reason as its only data.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;

/**
 * Raised when the master tenant was enabled.
 */
@EventObject(
        uuid = "5561BFA6A926AD3F00419997112761FD",
        id = "master.tenant.enabled",
        isTransient = false,
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class MasterTenantEnabledEvent extends AbstractEvent {

    // Kept for getReason, separately from the formatted description.
    private final MultitenancyConstants.STATE_CHANGE_REASON reason;

    public MasterTenantEnabledEvent(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        this.reason = reason;
        setL7Title("event.mt.master.enabled.title");
        // The reason reaches the description as its string form; a null reason appears as "null"
        // through String.valueOf.
        setL7Description("event.mt.master.enabled.text", String.valueOf(reason));
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getReason() {
        return reason;
    }
}
