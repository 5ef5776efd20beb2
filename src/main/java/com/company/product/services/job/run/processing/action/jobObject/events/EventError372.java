/*
 * Builds the error372 job notification naming only a scan server. The server name is the sole
 * argument of both the title and the description, and no related vids are set. A null job simply
 * leaves the job info unset.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error372". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "044B1DAB8DAC5C568C9992176A4A7B4A",
        id = "error372",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError372 extends AbstractJobEvent {

    public EventError372(Job job, String scanServerName) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error372.title", scanServerName);
        // The name is passed unchanged, so a null server name reaches both texts as null.
        setL7Description("notification.error372.text", scanServerName);
    }
}
