/*
 * Builds the alarm for a license issued for another version, putting the version from the license
 * next to the short version of the running product.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Raised when the license was issued for another product version.
 */
@EventObject(uuid = "E14671F4107F43690080E6FB371BDF35", id = "licensing.wrong.version", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class WrongLicenseVersionAlarm extends AbstractEvent {

    public WrongLicenseVersionAlarm(final String licenseVersion) {
        setL7Title("notification.licensing.wrong.version.title");
        // The license version comes first and the product version second; the product version is
        // read when the alarm is made.
        setL7Description("notification.licensing.wrong.version.text", licenseVersion, VersionService.getProductVersion().getShortVersion());
    }
}
