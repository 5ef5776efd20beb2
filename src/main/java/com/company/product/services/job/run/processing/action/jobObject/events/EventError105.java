/*
 * Builds the "error105" job event from an action, a VM name and a reason. No job or inventory
 * object is taken, so only the localized title and text keys are filled.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error105". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "4857044F43935B86B6451727E3E00E3F",
        id = "error105",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError105 extends AbstractJobEvent {

    // The argument order matches the title and text keys of error105: action, then VM name. The
    // text alone appends the reason after it passes through the inherited getReason.
    public EventError105(String action, String vmName, String reason) {
        setL7Title("notification.error105.title", action, vmName);
        setL7Description("notification.error105.text", action, vmName, getReason(reason));
    }
}
