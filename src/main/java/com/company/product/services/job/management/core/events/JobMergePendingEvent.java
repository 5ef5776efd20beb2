/*
 * Event for a pending merge, with no state beyond the base event. The constructor picks the job id
 * to file under and renders the source name, target name and job type name into the description.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A merge of two jobs waits for a run to end.
 */
@EventObject(uuid = "67BED6E29B6B8BBDA070221CC49DAF65",
        id = "job.merge.pending",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobMergePendingEvent extends AbstractJobEvent {

    // The event is raised for each of the two jobs; source tells which one it is filed against.
    public JobMergePendingEvent(Job sourceJob, Job targetJob, boolean source, JobTypeDescriptor descriptor) {
        // A false source files it under targetJob; both jobs are dereferenced regardless, so
        // neither may be null.
        setJobInfo(EventJobInfo.create((source ? sourceJob : targetJob).getId()));
        setL7Title("event.job.merge.pending.title");
        // Takes the same arguments as the succeeded event but no time spent.
        setL7Description("event.job.merge.pending.text", sourceJob.getName(), targetJob.getName(), descriptor.getJobTypeName(false));
    }
}
