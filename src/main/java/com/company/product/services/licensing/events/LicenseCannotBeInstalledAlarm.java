/*
 * Builds a fixed alarm, not tied to a job, whose title and description are message keys without
 * values; nothing about the failing file is carried in it.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a license file can't be read or is not valid.
 */
@EventObject(uuid = "1E1323F0F42B36BCF014E30544C0C11A", id = "licensing.cannot.install", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseCannotBeInstalledAlarm extends AbstractEvent {

    // No file name or reason is passed, so the message cannot tell which file failed.
    public LicenseCannotBeInstalledAlarm() {
        setL7Title("notification.licensing.cannot.install.title");
        setL7Description("notification.licensing.cannot.install.text");
    }
}
