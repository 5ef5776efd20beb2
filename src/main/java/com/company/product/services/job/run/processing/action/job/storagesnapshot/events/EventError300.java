/*
 * Builds a job event that is not marked transient and supports info, warning and error severities.
 * Its title key takes the VM name, and its description key takes the VM name and the reason passed
 * through the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error300". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "4ACE04516476572F94C3C3B61DE1F074",
        id = "error300",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError300 extends AbstractJobEvent {

    public EventError300(Job job, String vmName, String reason) {
        // A null job leaves the job info unset, while the title and description are still filled
        // in.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error300.title", vmName);
        setL7Description("notification.error300.text", vmName, getReason(reason));
    }
}
