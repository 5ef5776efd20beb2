/*
 * Builds the warning that maintenance and subscription will end, not tied to a job, with the end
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
 * Raised when the maintenance and subscription of a perpetual license end within the next days.
 */
@EventObject(uuid = "25FB4CF910009DE9FD95267E20B436A3", id = "licensing.maintenance.subscription.will.end", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceAndSubscriptionWillEndAlarm extends AbstractEvent {

    // Four-digit year, two-digit month and day joined by hyphens, in the zone of the passed
    // DateTime.
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public MaintenanceAndSubscriptionWillEndAlarm(final BrandingResolver brandingResolver, final DateTime date) {
        setL7Title("notification.licensing.subscription.will.end.title");
        // Values go in the order date, pricing link, sales email; a null date or resolver throws.
        setL7Description("notification.licensing.subscription.will.end.text", date.toString(DATE_PATTERN), VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
