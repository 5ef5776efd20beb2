/*
 * Builds the non-transient job event error219 from plain strings. The constructor records the job
 * id when a job is given and passes the target name and target vid into both the localized title
 * and the description. It sets no related vids, so targetVid appears only as text.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error219". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "02A35DD45B4B5AB598FE139B885DE25A",
        id = "error219",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError219 extends AbstractJobEvent {

    // Neither string is checked, so null values reach both texts as they are.
    public EventError219(Job job, String targetName, String targetVid) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error219.title", targetName, targetVid);
        setL7Description("notification.error219.text", targetName, targetVid);
    }
}
