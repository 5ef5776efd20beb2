/*
 * Describes a persistent job event, id ict45, that names a source item and a folder. The
 * constructor fills everything from its arguments: the job id, the item's vid, a localized title
 * and description, and two numeric parameters exposed through ParameterAware.
 */
package com.company.product.hypervisors.physical.ict.events;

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

@EventObject(uuid = "8A83808153C63B8C0153C63B8C24710", id = "ict45", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventIct45 extends AbstractJobEvent implements ParameterAware {

    // Database id of the source item.
    private Long lParam;
    // Type UUID of the source item's inventory type, resolved from the instance itself.
    private Long rParam;

    public EventIct45(Job job, Identifiable sourceItem, String folder, JobTypeDescriptor descriptor){
        // The type is resolved from the item instance, and the item's id, vid and name are read
        // below, so sourceItem must not be null.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        lParam = sourceItem.getId();
        rParam = sourceItemType.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // The title takes the item name and the descriptor's source object; the description takes
        // only the folder.
        setL7Title("notification.ict45.title", new Object[]{sourceItem.getName(),
                descriptor.getSourceObject(false)});
        setL7Description("notification.ict45.text", new Object[]{folder});
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
