/*
 * Builds a job event for a source VM and a specific task host. It links both to the event and
 * reports a caller-supplied reason.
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

@EventObject(uuid = "8A8380814F07F854014F098078A8001D", id = "error142", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventError142 extends AbstractJobEvent {

    public EventError142(final Job job, final Identifiable sourceVm, final Identifiable taskHost,
            final JobTypeDescriptor jobTypeDescriptor, final String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The VM and the task host are both related items, with the VM first. taskHost must be
        // non-null because its name is read below.
        setRelatedVids(InventoryTypeService.toVid(sourceVm),
                InventoryTypeService.toVid(taskHost));
        setL7Title("notification.error142.title", jobTypeDescriptor.getName(true), sourceVm.getName());
        // The description places the task host's name before reason, and reason is passed as
        // given.
        setL7Description("notification.error142.text", taskHost.getName(), reason);
    }
}
