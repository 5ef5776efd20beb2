/*
 * Builds a persisted job event about one inventory item, a job type and a transporter host. The
 * constructor keeps the item's id and type UUID as the ParameterAware pair and registers the item
 * as a related vid. The title is filled with the item name and job type name, and the description
 * with the transporter host's name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
    uuid = "FE60BB5EDBA108F78BF99C3353A0D7B9",
    id = "error.rtr32.rtr.job",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtr32 extends AbstractJobEvent implements ParameterAware {

    // Id of the source item, as read at construction and returned by getLParam.
    private Long lParam;
    // Type UUID from the TypeInfo resolved for the source item, returned by getRParam.
    private Long rParam;

    public EventRtr32(Job job, Identifiable sourceItem, JobTypeDescriptor jobTypeDescriptor, TransporterHost transporterHost) {
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // The order matters: the item name fills the first title argument and the descriptor's
        // getName(false) result fills the second.
        setL7Title("vmware.event.real.time.replication.rtr32.title", sourceItem.getName(), jobTypeDescriptor.getName(false));
        // The description is given the transporter host's name alone; nothing else of the host is
        // read.
        setL7Description("vmware.event.real.time.replication.rtr32.text", transporterHost.getName());
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return this.rParam;
    }
}
