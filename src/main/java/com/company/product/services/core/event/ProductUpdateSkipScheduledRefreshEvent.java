/*
 * Builds a localized event whose title and description both take actionName. It carries no
 * parameters, since it does not implement ParameterAware, and it supports only info and warning
 * severity, not error.
 */
package com.company.product.services.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Tells that a scheduled refresh is skipped because the product update runs at that time. The
 * title and description take the name of the refresh.
 */
@EventObject(id = "product.update.skip.scheduled.refresh", uuid = "BC77B4ED6C8A4E499CE06A8922F3FA51",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class ProductUpdateSkipScheduledRefreshEvent extends AbstractEvent {

    // Everything is set here; the event keeps no fields of its own.
    public ProductUpdateSkipScheduledRefreshEvent(String actionName) {
        setL7Title("notification.product.update.skip.scheduled.refresh.title", actionName);
        setL7Description("notification.product.update.skip.scheduled.refresh.text", actionName);
    }
}
