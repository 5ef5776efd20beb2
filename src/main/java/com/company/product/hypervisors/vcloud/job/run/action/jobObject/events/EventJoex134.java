/*
 * Builds the persisted job event joex134 from a job and one inventory item, with no descriptor or
 * extra text. A null job leaves the job info unset. A null item yields a null related vid and null
 * name parameters in both title and description.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "joex134": the recovered VMs could not all be imported into their vApp.
 */
@EventObject(
        uuid = "FBE0C64D68014432BB6A668EDC8091CE",
        id = "joex134",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex134 extends AbstractJobEvent {

    public EventJoex134(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        // Title and description both take only the item name, so the two templates share their one
        // placeholder value.
        setL7Title("notification.joex134.title", item == null ? null : item.getName());
        setL7Description("notification.joex134.text", item == null ? null : item.getName());
    }
}
