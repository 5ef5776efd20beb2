/*
 * Builds the "error104" job event from plain strings only. This constructor therefore sets no job
 * info and no related vids, only the localized title and text.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error104". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "85E419D613425D4F96217C589BBA8D35",
        id = "error104",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError104 extends AbstractJobEvent {

    // The title gets the action and the VM name. The text gets the same two values followed by
    // whatever the inherited getReason returns for the raw reason, so the text has one more
    // argument than the title.
    public EventError104(String action, String vmName, String reason) {
        setL7Title("notification.error104.title", action, vmName);
        setL7Description("notification.error104.text", action, vmName, getReason(reason));
    }
}
