/*
 * Builds the warning for a job over the unit limit of the license, tied to the job by id, with the
 * unit type, the planned disable date and a sales email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import org.joda.time.DateTime;

/**
 * Raised when a job protects more units than the license has; the job is disabled at the given date if the usage stays over the limit.
 */
@EventObject(uuid = "6B62AB218721F341F1A87186928B6E1A", id = "lic.job.limit.soft", dismissible = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitViolationSoftAlarm extends AbstractJobEvent {

    // Year, month and day, each zero padded and joined by hyphens, as Joda-Time formats them in
    // the zone of the given DateTime.
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public JobLimitViolationSoftAlarm(final Job job, final DateTime disableDate, final AllocationInfo.UNIT_TYPE unitType, final String salesEmail) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.licensing.job.limit.soft.title", job.getName());
        // The date is formatted here, so a null disableDate throws a NullPointerException, while a
        // null unit type only becomes the text null.
        setL7Description("notification.licensing.job.limit.soft.text", toItemLink(job), String.valueOf(unitType), disableDate.toString(DATE_PATTERN), salesEmail);
    }
}
