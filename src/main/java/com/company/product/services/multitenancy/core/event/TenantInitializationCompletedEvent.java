/*
 * Non-transient event without job support, data or tenant resource; its title and description are
 * fixed message keys without arguments.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when every tenant was enabled at start.
 */
@EventObject(
        uuid = "E265DF67032AB7132CB40B3755D1329F",
        id = "tenant.initialization.completed",
        isTransient = false,
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class TenantInitializationCompletedEvent extends AbstractEvent {

    // No arguments are passed to either key, so the text is the same for every instance.
    public TenantInitializationCompletedEvent() {
        setL7Title("event.mt.initialization.completed.title");
        setL7Description("event.mt.initialization.completed.text");
    }
}
