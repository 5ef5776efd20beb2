/*
 * Alarm object with no state of its own. The constructor records the job id and passes the job
 * name to both the title and the description keys.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm: a job's changes are saved to a slot and are applied when its run ends.
 */
@EventObject(uuid = "84C127CD4C7A012A0269F5CA926F9E5F",
        id = "job.save.slot",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobSaveSlotAlarm extends AbstractJobEvent {

    // Built the same way as the save-slot-failed alarm, from one job; the job must be non-null.
    public JobSaveSlotAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.save.slot.title", job.getName());
        setL7Description("event.job.save.slot.text", job.getName());
    }
}
