/*
 * Event for a scheduled run skipped because the job was still running. The constructor files it
 * under the job's id and keeps the job, schedule name and skipped-run info for Lombok getters. It
 * renders the job name in the title, and the job name and schedule name in the description.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

/**
 * Alarm: a scheduled run was skipped because the job was already running. It carries what the
 * skipped run would have needed.
 */
@Getter
@EventObject(uuid = "01ED644A2BD096EF3AF2CDD3095D05E4",
        id = "job.schedule.skipped.running",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class ScheduledRunSkippedAlreadyRunningEvent extends AbstractJobEvent {

    private final Job job;
    // Stored as given and also shown in the description; null is not checked.
    private final String scheduleName;
    private final SkippedJobRunEventInfo skippedJobRunEventInfo;

    // Unlike EventJoex35, no number, type or retention strings are taken here. The
    // SkippedJobRunEventInfo is kept as passed and not read.
    public ScheduledRunSkippedAlreadyRunningEvent(Job job, String scheduleName, SkippedJobRunEventInfo skippedJobRunEventInfo) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.job = job;
        this.scheduleName = scheduleName;
        this.skippedJobRunEventInfo = skippedJobRunEventInfo;
        setL7Title("event.job.schedule.skipped.running.title", job.getName());
        setL7Description("event.job.schedule.skipped.running.text", job.getName(), scheduleName);
    }
}
