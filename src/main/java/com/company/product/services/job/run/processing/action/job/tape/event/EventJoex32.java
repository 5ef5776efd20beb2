/*
 * Defines the persistent job event joex32 about any identifiable item and a wait timeout. The item
 * is linked by its vid and named in both the title and the description.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "joex32". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "E321D115AB095414B380A40E4D2FFCF3",
        id = "joex32",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex32 extends AbstractJobEvent {

    // A null item gives a null vid and a null name in both texts, and a null job leaves the job
    // info unset.
    public EventJoex32(Job job, Identifiable item, long waitTimeout) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.joex32.title", item == null ? null : item.getName());
        // The timeout is divided by 60000 with integer division, which turns a millisecond value
        // into whole minutes rounded down. For example, 150000 gives 2, and anything under 60000
        // gives 0.
        setL7Description("notification.joex32.text", item == null ? null : item.getName(), waitTimeout / 60000);
    }
}
