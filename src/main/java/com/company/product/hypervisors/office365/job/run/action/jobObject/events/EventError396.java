/*
 * Builds a persistent job event naming a source object and its type label in the title, with a
 * fixed description and no related vids.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(
        uuid = "348ABE24DE4949ECBBD538BD96E9E4E5",
        id = "error396",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError396 extends AbstractJobEvent {

    public EventError396(Job job, SourceObject so, JobTypeDescriptor descriptor) {
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // The type label is computed once into a local and used only in the title. false is passed
        // here, as in every other event in this package that calls getSourceObject.
        String sourceType = descriptor.getSourceObject(false);
        this.setL7Title("notification.error396.title", so.getName(), sourceType);
        this.setL7Description("notification.error396.text");
    }
}
