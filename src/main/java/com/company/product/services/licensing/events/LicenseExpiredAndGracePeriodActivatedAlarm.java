/*
 * Builds the alarm shown while an expired license is in its grace period, with the formatted end
 * date, the pricing link and the sales email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

import org.joda.time.DateTime;

/**
 * Raised when the license has expired and its grace period runs; the date is the end of the grace period.
 */
@EventObject(uuid = "CB9E263273A5DD7289BACA9D85980B67", id = "licensing.grace.period", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseExpiredAndGracePeriodActivatedAlarm extends AbstractEvent {

    // Year, month and day joined by hyphens, formatted in the zone of the passed DateTime.
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public LicenseExpiredAndGracePeriodActivatedAlarm(final BrandingResolver brandingResolver, final DateTime date) {
        setL7Title("notification.licensing.grace.period.title");
        // Values go in the order date, pricing link, sales email; a null date or resolver throws a
        // NullPointerException.
        setL7Description("notification.licensing.grace.period.text", date.toString(DATE_PATTERN), VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
