/*
 * Defines the persistent job event error189. It supports info, warning and error severities and
 * carries only an optional job reference plus fixed title and description keys, with no text
 * arguments and no related vids.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error189". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "C83C95C0F2F65AA9B03F7537E3A834FF",
        id = "error189",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError189 extends AbstractJobEvent {

    public EventError189(Job job) {
        // A null job is accepted. The event is then built without job info, and the title and
        // description keys are still set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error189.title");
        setL7Description("notification.error189.text");
    }
}
