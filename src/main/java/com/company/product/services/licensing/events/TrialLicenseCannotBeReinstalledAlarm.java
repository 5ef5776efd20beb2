/*
 * Builds the alarm for an attempt to reinstall a trial license, not tied to a job, with the
 * pricing link and the sales email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when a trial license was to be installed again.
 */
@EventObject(uuid = "A616060905B7A39F6A9897B14FACE496", id = "licensing.trial.reinstall", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TrialLicenseCannotBeReinstalledAlarm extends AbstractEvent {

    public TrialLicenseCannotBeReinstalledAlarm(final BrandingResolver brandingResolver) {
        setL7Title("notification.licensing.trial.reinstall.title");
        // Nothing about the trial license is passed; both values are read at construction and a
        // null resolver throws.
        setL7Description("notification.licensing.trial.reinstall.text", VersionService.getProductVersion().getProductPricingUrl(), brandingResolver.getProductSalesEmail());
    }
}
