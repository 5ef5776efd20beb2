/*
 * Builds a job event for a source item with too many temporary snapshots. It is keyed on that item
 * and linked to the job by id. The descriptor supplies job-type wording for the title, and the
 * description needs only the item's name. Every field is set once in the constructor, and the
 * getters report the resulting identity.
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
 * Raised when the source VM has too many temporary snapshots to be processed.
 */
@EventObject(
    uuid = "8572759EA0BA8F7DD594CF1043039FAC",
    id = "ict.too.many.temp.snapshots",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class SourceVmTooManyTempSnapshotsRunAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // job, sourceItem and descriptor are all dereferenced here, so none may be null.
    public SourceVmTooManyTempSnapshotsRunAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = sourceItem.getId();
        rParam = itemType.getTypeUuid();

        // Only the job's id is stored, not the job object.
        setJobInfo(EventJobInfo.create(job.getId()));
        // The source item is the only related object.
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // Title arguments in this order: the descriptor's job-type name, the item's name, and the
        // descriptor's source-object wording.
        setL7Title("notification.ict.too.many.temp.snapshots.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        // Unlike the title, the description takes the item's name as its only argument.
        setL7Description("notification.ict.too.many.temp.snapshots.text", sourceItem.getName());
    }

    // Returns the item's id captured in the constructor; the class never reassigns it.
    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
