/*
 * Builds the ict24 job event for one item, a target name, and an old and a new string value. It
 * sets the job's id, links only the item by vid, and fills the title and description from the
 * ict24 keys, with null inputs passed on as null.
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
 * Job event "ict24". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "2B2D5F1D786D5A8AB3690A232517835B",
        id = "ict24",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventIct24 extends AbstractJobEvent {

    public EventIct24(Job job, Identifiable item, String targetName, String oldValue, String newValue) {
        // With no job, no job info is set, and the base class's own state stays as it is.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Only the item is linked. The two string values are text only and get no vid.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.ict24.title", item == null ? null : item.getName(), targetName);
        // The values arrive by position: item name, target name, old value, new value. The strings
        // are not checked, so a null or empty one reaches the text unchanged.
        setL7Description("notification.ict24.text", item == null ? null : item.getName(), targetName, oldValue, newValue);
    }
}
