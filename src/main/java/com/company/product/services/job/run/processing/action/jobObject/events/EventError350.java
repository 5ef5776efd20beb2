/*
 * Builds the error350 job notification about a backup and a scan timeout. It sets no related vids,
 * since it names no inventory object. Title and description are set through setters inherited from
 * AbstractJobEvent.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error350". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "4837E93327E052DB85B18A23EAA4225C",
        id = "error350",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError350 extends AbstractJobEvent {

    public EventError350(Job job, String backupName, Object scanTimeout) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error350.title", backupName);
        // String.valueOf turns the timeout into text: an Integer 30 becomes "30", and a null
        // timeout becomes the four letters "null".
        setL7Description("notification.error350.text", backupName, String.valueOf(scanTimeout));
    }
}
