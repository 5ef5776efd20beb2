/*
 * Builds a job event for a source item that can no longer be found. The event is keyed on the
 * item's id and type UUID, links to the job by id and lists the item as its only related object.
 * The descriptor provides the job-type and source-object wording, and the item's name fills both
 * texts. The constructor sets everything once, and the getters expose only the identity pair.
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
 * Raised when a source item of the job no longer exists in the inventory.
 */
@EventObject(
    uuid = "4C9875735A9FDA3F5B22FE363A1962C8",
    id = "ict.source.not.found",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class SourceItemNotFoundRunAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // job, sourceItem and descriptor are all dereferenced, so none may be null.
    public SourceItemNotFoundRunAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = sourceItem.getId();
        rParam = itemType.getTypeUuid();

        // Only the job's id is stored, not the job object.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // Title arguments in this order: the job-type name from the descriptor, the item's name,
        // and the source-object wording.
        setL7Title("notification.ict.source.not.found.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        // descriptor.getSourceObject(false) is used again here with the same flag, so the title
        // and description share the same source-object wording.
        setL7Description("notification.ict.source.not.found.text", sourceItem.getName(), descriptor.getSourceObject(false));
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    // Returns the type UUID resolved from sourceItem in the constructor.
    @Override
    public Long getRParam() {
        return rParam;
    }
}
