/*
 * Builds a job event that is not marked transient and supports info, warning and error severities.
 * The title key is given the VM name, and the description key the VM name plus the reason as
 * returned by the inherited getReason.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error301". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "E5A13289D3EB50C1B1710C2D827ABAEE",
        id = "error301",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError301 extends AbstractJobEvent {

    public EventError301(Job job, String vmName, String reason) {
        // With a null job no job info is attached, and both texts are still set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error301.title", vmName);
        setL7Description("notification.error301.text", vmName, getReason(reason));
    }
}
