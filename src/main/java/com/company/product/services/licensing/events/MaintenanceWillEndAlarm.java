/*
 * Builds the warning that maintenance will end soon, not tied to a job, with the end date, the
 * pricing link and the sales email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

import org.joda.time.DateTime;

/**
 * Raised when the maintenance of the license ends within the next days.
 */
@EventObject(uuid = "909A6B1B5814411A94F1F7B649F11F44", id = "licensing.maintenance.will.end", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MaintenanceWillEndAlarm extends AbstractEvent {

    // Four-digit year, two-digit month and day joined by hyphens, in the zone of the passed
    // DateTime.
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public MaintenanceWillEndAlarm(final BrandingResolver brandingResolver, final DateTime date) {
        setL7Title("notification.licensing.maintenance.will.end.title");
        // Arguments are evaluated left to right, so the date is formatted before the resolver is
        // used and a null date throws first.
        setL7Description("notification.licensing.maintenance.will.end.text", date.toString(DATE_PATTERN), VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
