/*
 * Builds a fixed alarm, not tied to a job, for a license type refused in multitenancy mode; its
 * title and description are message keys with no values.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a license of a type that multitenancy mode does not allow was to be installed.
 */
@EventObject(uuid = "671A5C4D8064E3B5485FF7D4F338A526", id = "licensing.type.not.in.mt", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseTypeCannotBeInstalledInMtAlarm extends AbstractEvent {

    public LicenseTypeCannotBeInstalledInMtAlarm() {
        // The keys use mt.prohibited rather than the type.not.in.mt event id, so a search by id
        // does not find them.
        setL7Title("notification.licensing.mt.prohibited.title");
        setL7Description("notification.licensing.mt.prohibited.text");
    }
}
