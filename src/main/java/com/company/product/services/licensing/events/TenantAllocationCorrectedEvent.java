/*
 * Builds the event that carries the recounted allocation info for each tenant, keyed by string,
 * and shows the number of entries in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.util.Map;

/**
 * Raised when the units allocated to the tenants were recounted for the limit mode of a new license.
 */
@EventObject(uuid = "12C80363B23B413A37192C14BBD7E2BB", id = "licensing.tenant.allocation.corrected", supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantAllocationCorrectedEvent extends AbstractEvent {

    // Kept as passed, not copied, so changes the caller makes to the map later show through the
    // getter.
    private final Map<String, AllocationInfo> allocationInfoPerTenant;

    public TenantAllocationCorrectedEvent(final Map<String, AllocationInfo> allocationInfoPerTenant) {
        this.allocationInfoPerTenant = allocationInfoPerTenant;
        setL7Title("notification.licensing.allocation.corrected.title");
        // size() is read once, so the count in the text stays fixed even if the map changes; a
        // null map throws here.
        setL7Description("notification.licensing.allocation.corrected.text", allocationInfoPerTenant.size());
    }

    public Map<String, AllocationInfo> getAllocationInfoPerTenant() {
        return allocationInfoPerTenant;
    }
}
