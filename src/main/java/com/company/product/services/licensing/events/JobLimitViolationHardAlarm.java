/*
 * Builds the alarm for a job disabled after staying over the unit limit of the license, tied to
 * the job by id, with the unit type and a sales email in its description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

/**
 * Raised when a job stayed over the units of the license past its grace time and was disabled.
 */
@EventObject(uuid = "94EE194EEF6FB27560EFC271DDC2DA89", id = "lic.job.limit.hard", dismissible = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitViolationHardAlarm extends AbstractJobEvent {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public JobLimitViolationHardAlarm(final AllocationInfo.UNIT_TYPE unitType, final Job job, final String salesEmail) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.licensing.job.limit.hard.title", job.getName());
        // String.valueOf turns a null unit type into the text null instead of throwing; the values
        // follow the key as job link, unit type, then sales email.
        setL7Description("notification.licensing.job.limit.hard.text", toItemLink(job), String.valueOf(unitType), salesEmail);
    }
}
