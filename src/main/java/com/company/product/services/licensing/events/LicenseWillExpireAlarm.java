/*
 * Builds the alarm for a license that will soon expire, not tied to a job, with its expiry date,
 * the pricing link and the sales email in the description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

import org.joda.time.DateTime;

/**
 * Raised when the license expires within the next days.
 */
@EventObject(uuid = "644967D2A37EC582BD4ABD277A0DB626", id = "licensing.will.expire", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseWillExpireAlarm extends AbstractEvent {

    // Four-digit year, two-digit month and day joined by hyphens, in the zone of the passed
    // DateTime.
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public LicenseWillExpireAlarm(final BrandingResolver brandingResolver, final DateTime date) {
        setL7Title("notification.licensing.will.expire.title");
        // The date is formatted first; a null date or resolver throws a NullPointerException.
        setL7Description("notification.licensing.will.expire.text", date.toString(DATE_PATTERN), VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
