/*
 * Builds the alarm for monitoring stopped over the unit limit; unlike the lic17 alarm it carries
 * no excess count, only the sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the monitored items exceed the monitoring units of the license; monitoring is stopped.
 */
@EventObject(uuid = "6E5ABCCF3EB907133B1A1584E537C276", id = "lic18", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringLimitViolationHardLic18Alarm extends AbstractEvent {

    public MonitoringLimitViolationHardLic18Alarm(final String salesEmail) {
        setL7Title("notification.lic18.title");
        // The email is the only value; a null email is passed on as null.
        setL7Description("notification.lic18.text", salesEmail);
    }
}
