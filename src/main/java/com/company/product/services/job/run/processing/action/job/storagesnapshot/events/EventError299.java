/*
 * Builds a job event that is not marked transient and supports info, warning and error severities.
 * The title key is given the snapshot id, and the description key the snapshot id plus the reason
 * as returned by the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error299". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "1492DEFF851251E080C8EC2FD4812171",
        id = "error299",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError299 extends AbstractJobEvent {

    public EventError299(Job job, String snapshotId, String reason) {
        // With a null job the job info is left unset, and both texts are still set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error299.title", snapshotId);
        setL7Description("notification.error299.text", snapshotId, getReason(reason));
    }
}
