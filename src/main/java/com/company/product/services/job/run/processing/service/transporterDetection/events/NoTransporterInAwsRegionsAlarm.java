/*
 * Builds the persisted job alarm joex131, which names no inventory item. Apart from the job id, it
 * carries only its title and description keys, with no text arguments and no related vids.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "joex131". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "02691C1F6B9957E4BDDD406CCE111652",
        id = "joex131",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransporterInAwsRegionsAlarm extends AbstractJobEvent {

    // A null job only means that no job info is set, since nothing else here reads the job.
    public NoTransporterInAwsRegionsAlarm(Job job) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.joex131.title");
        setL7Description("notification.joex131.text");
    }
}
