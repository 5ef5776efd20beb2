/*
 * Builds the alarm for a license whose maintenance end date is not valid, not tied to a job,
 * carrying the pricing link and the sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when the maintenance end date of the license to install is not valid.
 */
@EventObject(uuid = "ACF23662FDF219F7B4D4A80CC64915C1", id = "licensing.invalid.med", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasInvalidMedAlarm extends AbstractEvent {

    public LicenseHasInvalidMedAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.licensing.invalid.med.title");
        // It takes the same values as the expired license alarm, only under its own keys; a null
        // resolver throws here.
        setL7Description("notification.licensing.invalid.med.text", VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
