/*
 * Alarm for a pending merge that could not be applied. It keeps no fields and fills the job id,
 * title and description from the one job passed in.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm: a pending job merge couldn't be applied.
 */
@EventObject(uuid = "6835ADBD139DCCE61184D0BAA918F3BE",
        id = "job.merge.slot.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobMergeSlotFailedAlarm extends AbstractJobEvent {

    // Only this job is named, not its merge partner; the job must be non-null, as its id and name
    // are read.
    public JobMergeSlotFailedAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.merge.slot.failed.title", job.getName());
        setL7Description("event.job.merge.slot.failed.text", job.getName());
    }
}
