/*
 * The context that the plugin event listener reads when building requests: the job, its source
 * object and execution, the hypervisor type, source and target identifiers and names, storage ids,
 * the activity and the transporter hosts on each side.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public interface EventParameters {
    Job getJob();

    SourceObject getSourceObject();

    JobExecution getJobExecution();

    CommonConstants.HvType getHvType();

    String getSourceVid();
    String getTargetVid();
    String getTargetCurrentName();
    String getTargetName();
    String getResolvedTargetName();
    String getTargetStorageVid();
    String getSourceStorageVid();
    String getTargetLuVid();

    EventConstants.ACTIVITY getJobActivity();

    TransporterHost getSourceTransporter();
    TransporterHost getTargetTransporter();

    /**
     * Defaults to null, meaning no restriction, so AbstractPluginEventListener posts every event
     * and allows dismissal; implementations override it to cap posts.
     */
    default JobEventRestriction getJobEventRestriction() {
        return null;
    }
}
