/*
 * Builds the alarm for an expired license, not tied to a job, with the pricing link and the sales
 * email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when the license has expired.
 */
@EventObject(uuid = "1A1D89E67D2D3724C9DD8A65D9E34190", id = "licensing.expired", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasExpiredAlarm extends AbstractEvent {

    public LicenseHasExpiredAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.licensing.expired.title");
        // Both values are read when the alarm is made; a null resolver throws a
        // NullPointerException after the title is set but before the description is.
        setL7Description("notification.licensing.expired.text", VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
