/*
 * An event type for a skipped scheduled support bundle, registered by its id and fixed uuid and
 * allowed only at info or warning severity.
 */
package com.company.product.services.home.event.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Tells that the scheduled sending of the support bundle is skipped because the product update
 * runs at that time.
 */
@EventObject(id = "product.update.skip.scheduled.support.bundle", uuid = "04D3628638F140E39774150F347CA5EB",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class ProductUpdateSkipScheduledSupportBundleEvent extends AbstractEvent {

    // Sets only the keys of the localized title and description; no event data is added.
    public ProductUpdateSkipScheduledSupportBundleEvent() {
        setL7Title("notification.product.update.skip.scheduled.support.bundle.title");
        setL7Description("notification.product.update.skip.scheduled.support.bundle.text");
    }
}
