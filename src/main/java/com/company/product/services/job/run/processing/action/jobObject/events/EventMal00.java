/*
 * Builds the mal00 job event from a job and a backup name. It sets the job's id when there is a
 * job and fills the title and description from the mal00 keys, each with the backup name as its
 * only value. No related vids are set.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "mal00". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "7FBA2D3324DA5FE395CC128261E3D9AA",
        id = "mal00",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventMal00 extends AbstractJobEvent {

    public EventMal00(Job job, String backupName) {
        // A null job skips this step, so the event carries no job info of its own.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The backup name is not checked, so a null or empty name reaches both texts as it is.
        setL7Title("notification.mal00.title", backupName);
        setL7Description("notification.mal00.text", backupName);
    }
}
