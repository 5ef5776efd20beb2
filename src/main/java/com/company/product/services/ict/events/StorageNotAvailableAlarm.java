/*
 * Builds a job event about a storage used by a source item. It is keyed on the source item rather
 * than on the storage, and it lists both as related objects. The storage and its condition come
 * from one NotAvailableItemInfo, read through getItem and getCondition. The descriptor supplies
 * the job-type wording for the title, and the getters expose only the identity fixed in the
 * constructor.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised when a storage that the job's source items use is not accessible or read-only.
 */
@EventObject(
    uuid = "A5C2F280B0FC47C0FD4869911AD0CEF7",
    id = "ict.storage.not.available",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class StorageNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // storageInfo.getItem() is called twice, once for the vid and once for the name, so it must
    // return a non-null item. The storage never becomes the identity.
    public StorageNotAvailableAlarm(Job job, Identifiable sourceItem, NotAvailableItemInfo storageInfo, JobTypeDescriptor descriptor) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = sourceItem.getId();
        rParam = itemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // The source item's vid comes first, then the storage's.
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(storageInfo.getItem()));

        // The title names the job type, the source item and the source-object wording; the storage
        // appears only in the description.
        setL7Title("notification.ict.storage.not.available.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        // The description arguments are the storage name, its condition and the source name.
        // String.valueOf renders a null condition as "null" rather than throwing.
        setL7Description("notification.ict.storage.not.available.text", storageInfo.getItem().getName(), String.valueOf(storageInfo.getCondition()), sourceItem.getName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    // Returns the type UUID resolved from sourceItem, not from the storage.
    @Override
    public Long getRParam() {
        return rParam;
    }
}
