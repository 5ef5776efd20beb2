/*
 * Builds the alarm for the end of maintenance and subscription of a perpetual license, not tied to
 * a job, with the pricing link and the sales email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when the maintenance and subscription of a perpetual license have ended.
 */
@EventObject(uuid = "9E0CFA0C5BB030527ECC9D46BE4A62F7", id = "licensing.maintenance.subscription.ended", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceAndSubscriptionHasEndedAlarm extends AbstractEvent {

    public MaintenanceAndSubscriptionHasEndedAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.licensing.subscription.ended.title");
        // The keys say subscription.ended while the event id names both; both values are read at
        // construction and a null resolver throws.
        setL7Description("notification.licensing.subscription.ended.text", VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
