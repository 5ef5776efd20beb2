/*
 * Builds a fixed alarm, not tied to a job, telling that tenant allocations were converted; title
 * and description are message keys with no values.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the limit mode of the new license differs from the old one and the tenant allocations were converted to it.
 */
@EventObject(uuid = "081AF263485C0DD68C58FDECA7DC2226", id = "licensing.tenant.allocation.converted", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantAllocationConvertedAlarm extends AbstractEvent {

    public TenantAllocationConvertedAlarm() {
        setL7Title("notification.licensing.allocation.converted.title");
        // No tenant or count is passed, so the text cannot say which allocations changed.
        setL7Description("notification.licensing.allocation.converted.text");
    }
}
