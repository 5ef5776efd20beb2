/*
 * Event that implements no ParameterAware, so it points at no tenant resource; its only data is
 * why the master tenant's state changed, and its title and description come from message keys.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;

/**
 * Raised when the master tenant was disabled.
 */
@EventObject(
        uuid = "13CAEA619A0EDA0247A9F80197703330",
        id = "master.tenant.disabled",
        isTransient = false,
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class MasterTenantDisabledEvent extends AbstractEvent {

    // Kept so getReason can return it apart from the formatted description text.
    private final MultitenancyConstants.STATE_CHANGE_REASON reason;

    public MasterTenantDisabledEvent(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        this.reason = reason;
        setL7Title("event.mt.master.disabled.title");
        // String.valueOf turns a null reason into the text "null" instead of failing, and
        // otherwise uses the reason's string form.
        setL7Description("event.mt.master.disabled.text", String.valueOf(reason));
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getReason() {
        return reason;
    }
}
