/*
 * Event for a job that failed to start. It accepts both a null job and a null reason and puts
 * localized fallback text in place of either.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

/**
 * A job couldn't be started. The job is null when it wasn't found.
 */
@EventObject(uuid = "356A34E5A646DC526BFA424CC44024D4",
        id = "job.start.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobStartFailedEvent extends AbstractJobEvent {

    public JobStartFailedEvent(Job job, String reason) {
        // With a null job no job info is set, so the event is not filed against any job.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("event.job.start.failed.title");
        // A missing reason becomes the common.reason.logs text, and the chosen string then passes
        // through getReason from the base class before rendering.
        setL7Description("event.job.start.failed.text", job == null ? Lang.get("common.na") : job.getName(),
                getReason(reason != null ? reason : Lang.get("common.reason.logs")));
    }
}
