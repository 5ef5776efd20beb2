/*
 * Event object for a skipped scheduled run. The constructor files it against the job's id and
 * keeps the job, schedule name and skipped-run info behind Lombok getters. It then passes the job
 * name to the title key, and the job name plus the skipped and higher schedules' number, type and
 * retention strings to the description key.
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
 * Warning: a scheduled run was skipped because a schedule of higher priority runs at the same
 * time. It carries what the skipped run would have needed.
 */
@Getter
@EventObject(uuid = "C05B70A8C5BCFEF5968E7CBEACC5D539",
        id = "joex35",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex35 extends AbstractJobEvent {

    private final Job job;
    private final String jobScheduleName;
    private final SkippedJobRunEventInfo skippedJobRunEventInfo;

    // The six number, type and retention strings are used only for the description, in
    // skipped-then-higher order, and are not stored. Readers of the event get them only through
    // the rendered text, not through a getter.
    public EventJoex35(Job job, String jobScheduleName, String skippedNumber, String skippedType, String skippedRetention,
            String higherNumber, String higherType, String higherRetention, SkippedJobRunEventInfo skippedJobRunEventInfo) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.job = job;
        this.jobScheduleName = jobScheduleName;
        this.skippedJobRunEventInfo = skippedJobRunEventInfo;
        setL7Title("notification.joex35.title", job.getName());
        setL7Description("notification.joex35.text", job.getName(), skippedNumber, skippedType, skippedRetention, higherNumber, higherType,
                higherRetention);
    }
}
