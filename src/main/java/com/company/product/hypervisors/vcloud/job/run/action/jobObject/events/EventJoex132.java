/*
 * Builds the persisted job event joex132 from a job, an inventory item, the job name and a job
 * type descriptor. Each argument may be null. A null job leaves the job info unset. A null item or
 * descriptor passes null into the vid and the message parameters instead of failing.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "joex132": the run of a vApp was stopped, so its VMs that were done are counted as stopped.
 */
@EventObject(
        uuid = "9A9D723DBED24BF1AAE7ACE66AF41E38",
        id = "joex132",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex132 extends AbstractJobEvent {

    public EventJoex132(Job job, Identifiable item, String jobName, JobTypeDescriptor descriptor) {
        // Job info is set only when a job is given; the event otherwise carries no job id.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.joex132.title", item == null ? null : item.getName());
        // Description parameters are, in order: item name, job name, then the descriptor's source
        // object text from getSourceObject(false). The message template's placeholders depend on
        // this order.
        setL7Description("notification.joex132.text", item == null ? null : item.getName(), jobName,
                descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
