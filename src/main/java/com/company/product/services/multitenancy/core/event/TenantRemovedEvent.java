/*
 * Event that records a removed tenant by name alone, since it takes no Tenant object, and whether
 * the tenant's data went with it; both values stay readable after the text is built.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * Raised when a tenant was removed, and whether its data was destroyed with it.
 */
@EventObject(
        uuid = "A28A14AA95058DD8136790F3B3BFC04A",
        id = "tenant.removed",
        isTransient = false,
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantRemovedEvent extends AbstractEvent {

    private final String tenantName;
    private final boolean destroyed;

    // The name appears in both the title and the description.
    public TenantRemovedEvent(String tenantName, boolean destroyed) {
        this.tenantName = tenantName;
        this.destroyed = destroyed;
        setL7Title("event.mt.removed.title", tenantName);
        // destroyed chooses between the destroyed and kept phrases, looked up through Lang and
        // placed after the name in the description.
        setL7Description("event.mt.removed.text", tenantName, Lang.get(destroyed ? "event.mt.removed.destroyed" : "event.mt.removed.kept"));
    }

    public String getTenantName() {
        return tenantName;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
