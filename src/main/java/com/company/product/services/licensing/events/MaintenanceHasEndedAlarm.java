/*
 * Builds the alarm for ended maintenance, not tied to a job, carrying the pricing link and the
 * sales email read when it is made; it pairs with the will-end warning, which also carries a date.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when the maintenance of the license has ended.
 */
@EventObject(uuid = "F0B134387930A6DB55A536BC54EF5849", id = "licensing.maintenance.ended", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceHasEndedAlarm extends AbstractEvent {

    public MaintenanceHasEndedAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.licensing.maintenance.ended.title");
        // No date is passed, unlike the will-end warning; a null resolver throws a
        // NullPointerException here.
        setL7Description("notification.licensing.maintenance.ended.text", VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
