/*
 * Alarm with no tenant resource attached: the name of the tenant that could not be created and the
 * count go only into the message text.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a tenant was to be created while the number of tenants has reached its limit.
 */
@EventObject(
        uuid = "74B997FC60B73B7FD7E311BE07876DB3",
        id = "mt.tenant.count.limit",
        isTransient = false,
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantCountLimitReachedAlarm extends AbstractEvent {

    // instanceCount is a long argument of the description only; the title gets just the tenant
    // name, and nothing is kept in fields.
    public TenantCountLimitReachedAlarm(String tenantName, long instanceCount) {
        setL7Title("notification.mt.tenant.count.limit.title", tenantName);
        setL7Description("notification.mt.tenant.count.limit.text", tenantName, instanceCount);
    }
}
