/*
 * Builds a job event for a source item whose disks grew. The event is keyed on the item, and the
 * job is referenced twice: by id for the link and by name in the description. No descriptor is
 * involved, so both texts are built from plain names. The constructor sets everything, and the
 * getters return the identity pair.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when a disk of a replicated source VM was extended.
 */
@EventObject(
    uuid = "276FDD7707636DAE0CA5AD13E5393D64",
    id = "ict.disks.extended",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmDisksExtendedAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // job is dereferenced for both its id and its name, and sourceItem for its type, id, vid and
    // name.
    public VmDisksExtendedAlarm(Job job, Identifiable sourceItem) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = sourceItem.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // The item is the only related vid.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // The title takes only the item's name.
        setL7Title("notification.ict.disks.extended.title", sourceItem.getName());
        // The description takes the item's name followed by the job's name; no other alarm here
        // puts the job's name into its text.
        setL7Description("notification.ict.disks.extended.text", sourceItem.getName(), job.getName());
    }

    // Returns the item's id fixed at construction.
    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
