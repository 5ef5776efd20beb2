/*
 * Alarm for saved job changes that failed to apply. It stores nothing and takes the job's id and
 * name for its filing, title and description.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm: the saved changes of a job couldn't be applied.
 */
@EventObject(uuid = "F34BC6760F6D9653A7D824736F8DAC4C",
        id = "job.save.slot.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobSaveSlotFailedAlarm extends AbstractJobEvent {

    // Same shape as the save-slot alarm, differing only in the event id and the text keys; a null
    // job throws at getId.
    public JobSaveSlotFailedAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.save.slot.failed.title", job.getName());
        setL7Description("event.job.save.slot.failed.text", job.getName());
    }
}
