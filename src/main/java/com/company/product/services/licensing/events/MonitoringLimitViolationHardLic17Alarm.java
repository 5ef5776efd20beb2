/*
 * Builds the alarm for monitored items over the monitoring units, with the excess count and the
 * sales email, not tied to a job.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the monitored items exceed the monitoring units of the license, with the number of units over the limit.
 */
@EventObject(uuid = "9BE898425CBA10FE244A65128152702F", id = "lic17", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringLimitViolationHardLic17Alarm extends AbstractEvent {

    public MonitoringLimitViolationHardLic17Alarm(final Integer totalExceed, final String salesEmail) {
        setL7Title("notification.lic17.title");
        // The Integer is passed as is, not turned into a string, so a null count reaches the
        // description unchanged.
        setL7Description("notification.lic17.text", totalExceed, salesEmail);
    }
}
