/*
 * Builds the alarm for a job disabled after staying over the protected VM limit, linking it to the
 * job by id and filling its title and description from message keys.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when a job stayed over the protected VMs of the license past its grace time and was disabled.
 */
@EventObject(uuid = "C5475B6E5EF8230443233B329737A124", id = "lic.job.protected.vm.hard", dismissible = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitProtectedVmViolationHardAlarm extends AbstractJobEvent {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public JobLimitProtectedVmViolationHardAlarm(final Job job) {
        // Only the job id is stored, not the Job object; a null job throws a NullPointerException
        // here.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.licensing.job.protected.vm.hard.title", job.getName());
        // The description takes just the job link from the base class, with no date or unit type,
        // unlike the soft alarm for the same limit.
        setL7Description("notification.licensing.job.protected.vm.hard.text", toItemLink(job));
    }
}
