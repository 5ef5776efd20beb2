/*
 * Builds the ict22 job event for one item, a target name, and an old and a new container. It sets
 * the job's id, links the three inventory objects by vid, and fills the title and description from
 * the ict22 keys. Every input is null-checked before it is used, so a missing one is passed on as
 * null instead of being dereferenced.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "ict22". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "0CA9D8CF3ADE51A69357AB0505631542",
        id = "ict22",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventIct22 extends AbstractJobEvent {

    public EventIct22(Job job, Identifiable item, String targetName, Identifiable oldContainer, Identifiable newContainer) {
        // With no job, setJobInfo is never called, so the event keeps whatever job info the base
        // class starts with.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The vids keep a fixed order: item, old container, new container. A null input still
        // fills its slot with null, so this call always gets three values.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), oldContainer == null ? null : InventoryTypeService.toVid(oldContainer), newContainer == null ? null : InventoryTypeService.toVid(newContainer));
        setL7Title("notification.ict22.title", item == null ? null : item.getName(), targetName);
        // The description gets four values in this order: item name, target name, old container
        // name, new container name. A change to that order or count must match the text stored
        // under the key.
        setL7Description("notification.ict22.text", item == null ? null : item.getName(), targetName, oldContainer == null ? null : oldContainer.getName(), newContainer == null ? null : newContainer.getName());
    }
}
