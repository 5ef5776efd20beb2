/*
 * Alarm for a changed job priority. It keeps no fields and holds neither the old nor the new
 * priority, only the job id and the job name in the title and description.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm: a job's priority was changed.
 */
@EventObject(uuid = "014D5AA930A69DF666B193DE1D07E98F",
        id = "job.priority.edited",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobPriorityEditedAlarm extends AbstractJobEvent {

    // Requires a non-null job, since its id and name are read straight away.
    public JobPriorityEditedAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.priority.edited.title", job.getName());
        setL7Description("event.job.priority.edited.text", job.getName());
    }
}
