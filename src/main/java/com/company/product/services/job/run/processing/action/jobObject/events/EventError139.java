/*
 * Builds a job event for one source VM that reports a reason alongside the host label from the job
 * type descriptor. The title carries only the job type name and the VM name, without a source
 * object type.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "8A838081502454E101502454E1190000", id = "error139", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError139 extends AbstractJobEvent {

    public EventError139(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor typeDescriptor) {
        final String vmName = sourceVm.getName();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error139.title", typeDescriptor.getName(true), vmName);
        // The first argument is the descriptor's host label from getHost(false), not anything read
        // from sourceVm. reason is passed through StringUtils.toEmpty, whereas EventError142
        // passes its reason unchanged.
        setL7Description("notification.error139.text", typeDescriptor.getHost(false), StringUtils.toEmpty(reason));
    }
}
