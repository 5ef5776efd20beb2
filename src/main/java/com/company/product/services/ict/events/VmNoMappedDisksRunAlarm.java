/*
 * Builds a persistent job alarm for a source item none of whose disks is mapped. The annotation
 * marks this event unique, while the move and auto-add alarms here are not. The constructor stores
 * the item's id and type UUID for the ParameterAware getters, links the job, and relates only the
 * item's vid. It then fills localized title and description keys.
 */
package com.company.product.services.ict.events;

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

/**
 * Raised when none of the disks of a source VM is mapped for the job, so the VM can't be processed.
 */
@EventObject(
    uuid = "95CB218273603D53DEFB50B1D8386B90",
    id = "ict.no.mapped.disks",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNoMappedDisksRunAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // The source item is typed only as Identifiable, so any inventory item with a resolvable type
    // can be reported, not just a VM.
    public VmNoMappedDisksRunAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        super();
        // Its type's UUID becomes RParam, so a reader can tell which kind of item the LParam id
        // refers to.
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = sourceItem.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the item itself is related; no container takes part.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // Title arguments, in key order: the job type's name, the item's name and the job's source
        // object wording.
        setL7Title("notification.ict.no.mapped.disks.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        // The description needs only the item's name.
        setL7Description("notification.ict.no.mapped.disks.text", sourceItem.getName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
