/*
 * Declares a job-bound alarm event type, found by its annotation. The constructor first fills the
 * localized texts, then ties the event to a job run and an inventory object. All of this happens
 * in the constructor, so a built event needs no further setup.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Reported by the VMware plugin for one object of a job run. The title takes the job kind and
 * the object name; the event links to the job and to the object.
 */
@EventObject(
        uuid = "E0F5B32CD54147AC83D19856708FF262",
        id = "error127",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError127 extends AbstractJobEvent {

    public EventError127(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        setL7Title("notification.error127.title", descriptor.getName(true), item.getName());
        // The description names the object, then gives the descriptor's source-object wording as
        // its second argument.
        setL7Description("notification.error127.text", item.getName(), descriptor.getSourceObject(false));
        // Only the job id is stored, wrapped through EventJobInfo.create.
        setJobInfo(EventJobInfo.create(job.getId()));
        // The item is turned into a vid, which is how the event refers to the inventory object.
        setRelatedVids(InventoryTypeService.toVid(item));
    }
}
