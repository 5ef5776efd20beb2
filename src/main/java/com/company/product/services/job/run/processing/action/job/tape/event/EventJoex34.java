/*
 * Defines the persistent job event joex34 about an action on an item of a given type, with a wait
 * timeout. Only the item is linked as a related vid.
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
 * Job event "joex34". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "36C16EDABE815996B6EB643BE7FF2D27",
        id = "joex34",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex34 extends AbstractJobEvent {

    // actionKey and itemTypeKey are passed through as given. A null item gives null for its vid
    // and its name.
    public EventJoex34(Job job, String actionKey, Identifiable item, String itemTypeKey, long waitTimeout) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.joex34.title", actionKey, item == null ? null : item.getName());
        // The timeout goes in as whole minutes, truncated by integer division. For example, 300000
        // becomes 5 and 59999 becomes 0.
        setL7Description("notification.joex34.text", actionKey, item == null ? null : item.getName(), itemTypeKey, waitTimeout / 60000);
    }
}
