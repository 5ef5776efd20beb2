/*
 * Builds the alarm for a new license that does not fit the active one, not tied to a job, with the
 * pricing link and the sales email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when the new license is not compatible with the active one.
 */
@EventObject(uuid = "C1B4F1F06915DCF86C0627F8A4E1B4C2", id = "licensing.incompatible", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseIncompatibleAlarm extends AbstractEvent {

    public LicenseIncompatibleAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.licensing.incompatible.title");
        // Neither license is passed in, so the text cannot name them; both values are read at
        // construction.
        setL7Description("notification.licensing.incompatible.text", VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
