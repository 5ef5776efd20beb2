/*
 * Builds the lic15 notification raised when the license changes. The constructor reads the product
 * pricing URL from the static VersionService, ties the event to a job when one is given, and sets
 * the localisation keys for the title and description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.version.VersionService;

@EventObject(uuid = "74E34566B8EC43E3AB8CFCD4A4F8AEF2", id = "lic15", dismissible = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasChangedAlarm extends AbstractJobEvent {

    public LicenseHasChangedAlarm(final Job job, final BrandingResolver brandingResolver) {

        final String pricingUrl = VersionService.getProductVersion().getProductPricingUrl();

        // A null job is accepted; the event is then left without job info rather than failing.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }

        setL7Title("notification.lic15.title");
        // The pricing URL and the sales email come first and second in the description's
        // arguments. A null brandingResolver throws NullPointerException here.
        setL7Description("notification.lic15.text", pricingUrl, brandingResolver.getProductSalesEmail());
    }
}
