/*
 * Builds the warning for a job protecting more VMs than the license allows, tied to the job by id,
 * with the planned disable date formatted into its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import org.joda.time.DateTime;

/**
 * Raised when a job protects more VMs than the license allows; the job is disabled at the given date if it stays over the limit.
 */
@EventObject(uuid = "E423C506860BD5F07F256ED1D9F04AC6", id = "lic.job.protected.vm.soft", dismissible = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitVmProtectedViolationSoftAlarm extends AbstractJobEvent {

    // Gives a four-digit year, two-digit month and two-digit day joined by hyphens, in the zone of
    // the passed DateTime.
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public JobLimitVmProtectedViolationSoftAlarm(final Job job, final DateTime disableDate) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.licensing.job.protected.vm.soft.title", job.getName());
        // Unlike the unit limit warning, no unit type or sales email is passed; a null disableDate
        // throws here.
        setL7Description("notification.licensing.job.protected.vm.soft.text", toItemLink(job), disableDate.toString(DATE_PATTERN));
    }
}
