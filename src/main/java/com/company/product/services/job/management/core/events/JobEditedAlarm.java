/*
 * Alarm for an edited job. The constructor files it against the job's id and puts the job name
 * into both title and description. It keeps only the save origin, exposed by a Lombok getter; the
 * Job itself is not retained.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

/**
 * Alarm: a job was edited and its changes wait to be applied.
 */
@Getter
@EventObject(uuid = "329F84670686D64603A2FEEE871BDC9B",
        id = "job.edited",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobEditedAlarm extends AbstractJobEvent {

    // Passed through unchanged; the constructor neither checks it for null nor uses it in the
    // rendered text.
    private final SaveJobRequest.SAVE_ORIGIN origin;

    public JobEditedAlarm(Job job, SaveJobRequest.SAVE_ORIGIN origin) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.origin = origin;
        setL7Title("event.job.edited.title", job.getName());
        setL7Description("event.job.edited.text", job.getName());
    }
}
