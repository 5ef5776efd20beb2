/*
 * Event for a failed merge of two jobs. It holds no fields; the constructor picks the job to file
 * under and renders both job names, the job type name and the time spent into the description.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 * A merge of two jobs failed.
 */
@EventObject(uuid = "DF3F65B42BD87E98FA682CC4D3DEAF94",
        id = "job.merge.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobMergeFailedEvent extends AbstractJobEvent {

    // The event is raised for each of the two jobs; source tells which one it is filed against.
    public JobMergeFailedEvent(Job sourceJob, Job targetJob, boolean source, int timeSpent, JobTypeDescriptor descriptor) {
        // True picks sourceJob and false picks targetJob; both jobs must be non-null either way,
        // since the description reads both names.
        setJobInfo(EventJobInfo.create((source ? sourceJob : targetJob).getId()));
        setL7Title("event.job.merge.failed.title");
        // timeSpent goes through RenderingUtils.prettySeconds before rendering, and getJobTypeName
        // is called with false, unlike the created, modified and removed events.
        setL7Description("event.job.merge.failed.text", sourceJob.getName(), targetJob.getName(), descriptor.getJobTypeName(false),
                RenderingUtils.prettySeconds(timeSpent));
    }
}
