/*
 * Builds an event that names nothing: it has no job info, no related vids and no text arguments,
 * only the title and description keys.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "empty". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "A646EB5DFD7F5B178B20CD3D27A3C08F",
        id = "empty",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventEmpty extends AbstractJobEvent {

    public EventEmpty() {
        // Both keys are set without arguments, so the texts cannot vary from one event to the
        // next.
        setL7Title("notification.empty.title");
        setL7Description("notification.empty.text");
    }
}
