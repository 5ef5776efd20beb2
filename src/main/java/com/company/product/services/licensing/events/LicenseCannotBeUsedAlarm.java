/*
 * Builds an alarm, not tied to a job, whose description carries the product pricing link and the
 * sales email, both read when the alarm is made.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when the license can't be used, for example because its maintenance end date is not valid.
 */
@EventObject(uuid = "82A274526283BF645AB9A7E738E444CE", id = "licensing.cannot.be.used", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseCannotBeUsedAlarm extends AbstractEvent {

    public LicenseCannotBeUsedAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.licensing.cannot.be.used.title");
        // The pricing link comes from the static product version and the email from the passed
        // resolver, both at construction, so the alarm keeps these values; a null resolver throws
        // a NullPointerException.
        setL7Description("notification.licensing.cannot.be.used.text", VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
