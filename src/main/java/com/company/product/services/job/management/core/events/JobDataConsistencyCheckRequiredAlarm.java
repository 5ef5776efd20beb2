/*
 * Alarm object for a job that needs a data consistency check. It stores no fields of its own and
 * only fills the base event's job id, title and description, each from the given job.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm: a job needs a data consistency check.
 */
@EventObject(uuid = "BCD62CF0D29121ACBF0CA38F0AD483F8",
        id = "job.data.consistency.check.required",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobDataConsistencyCheckRequiredAlarm extends AbstractJobEvent {

    // The job must not be null, since its id and name are read at once; title and description both
    // take the job name as their only argument.
    public JobDataConsistencyCheckRequiredAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.data.consistency.check.required.title", job.getName());
        setL7Description("event.job.data.consistency.check.required.text", job.getName());
    }
}
