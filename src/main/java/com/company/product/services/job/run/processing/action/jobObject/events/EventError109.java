/*
 * Builds the "error109" job event from an action and a VM name. No job, item or reason is taken,
 * so this constructor sets only the title and text.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error109". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "4DB22E619AE852E493CB629DBA53E46B",
        id = "error109",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError109 extends AbstractJobEvent {

    // Title and text receive the same two arguments in the same order, action first. A null action
    // or name is passed on unchanged.
    public EventError109(String action, String vmName) {
        setL7Title("notification.error109.title", action, vmName);
        setL7Description("notification.error109.text", action, vmName);
    }
}
