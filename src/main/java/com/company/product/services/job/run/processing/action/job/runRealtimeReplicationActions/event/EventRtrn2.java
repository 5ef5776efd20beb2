/*
 * Builds a persisted job event about one inventory item, whose name fills the title; the
 * description key takes no arguments. The item's id and type UUID become the two ParameterAware
 * values, and the item is linked as a related vid.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "FE90BB1EDBA248F88BF99C3353A0D6B4",
    id = "error.rtrn2.rtr.job",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtrn2 extends AbstractJobEvent implements ParameterAware {

    // Id of the source item, returned by getLParam.
    private Long lParam;
    // Type UUID resolved for the source item, returned by getRParam.
    private Long rParam;

    public EventRtrn2(Job job, Identifiable sourceItem) {
        // The type is resolved before the parameters are set, because rParam is read from the
        // TypeInfo this call returns.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // The related vid comes from the same item that lParam and rParam describe, so the link
        // and the parameters refer to one object.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("vmware.event.real.time.replication.rtrn2.title", sourceItem.getName());
        setL7Description("vmware.event.real.time.replication.rtrn2.text");
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return this.rParam;
    }
}
