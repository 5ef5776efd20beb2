/*
 * Builds a job event that is not marked transient and supports info, warning and error severities.
 * Its title key takes the snapshot id, and its description key takes the snapshot id and the
 * reason passed through the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error298". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "8BFA7E2D66665A1295CAC091F62B733E",
        id = "error298",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError298 extends AbstractJobEvent {

    public EventError298(Job job, String snapshotId, String reason) {
        // A null job leaves the event without job info, while the title and description are still
        // filled in.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error298.title", snapshotId);
        setL7Description("notification.error298.text", snapshotId, getReason(reason));
    }
}
