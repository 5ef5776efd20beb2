/*
 * Builds a persisted job event about one inventory item and a job type. The item's id and type
 * UUID are kept as the two ParameterAware values, and the item is linked as a related vid. The
 * title takes the item name and the job type name. The description key has no arguments, so it
 * names neither the item nor the job type.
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

@EventObject(
    uuid = "FE80BB5EDBA248F98BF99C3353A0D9B8",
    id = "error.rtr30.rtr.job",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtr30 extends AbstractJobEvent implements ParameterAware {

    // Id of the source item, exposed through getLParam.
    private Long lParam;
    // Type UUID resolved for the source item, exposed through getRParam.
    private Long rParam;

    public EventRtr30(Job job, Identifiable sourceItem, JobTypeDescriptor jobTypeDescriptor) {
        // Both parameters are filled from sourceItem before any setter runs, and the same item is
        // then used for the vid and the title.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // Title arguments are positional: the item name first, then the job type name from
        // getName(false).
        setL7Title("vmware.event.real.time.replication.rtr30.title", sourceItem.getName(), jobTypeDescriptor.getName(false));
        setL7Description("vmware.event.real.time.replication.rtr30.text");
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return this.rParam;
    }
}
