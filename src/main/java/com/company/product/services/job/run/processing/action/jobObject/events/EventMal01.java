/*
 * Builds the mal01 job event from a job and a backup name. It sets the job's id when there is a
 * job and fills the title and description from the mal01 keys, each with the backup name as its
 * only value. No related vids are set.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "mal01". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "C9CD76E8444652C0B0D1BFC67A5F8AC4",
        id = "mal01",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventMal01 extends AbstractJobEvent {

    public EventMal01(Job job, String backupName) {
        // A null job skips this step, so the event carries no job info of its own.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The backup name is not checked, so a null or empty name reaches both texts as it is.
        setL7Title("notification.mal01.title", backupName);
        setL7Description("notification.mal01.text", backupName);
    }
}
