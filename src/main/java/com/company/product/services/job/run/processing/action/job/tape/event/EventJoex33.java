/*
 * Defines the persistent job event joex33 about an item of a given type, a tape cartridge and a
 * wait timeout. The item and the cartridge are both attached as related vids, in that order.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * Job event "joex33". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "B890AF747FF15DA58096CEF302211652",
        id = "joex33",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex33 extends AbstractJobEvent {

    // itemTypeKey is passed unchanged into the title and the description. A null job, item or
    // cartridge leaves the matching job info, vid or name null.
    public EventJoex33(Job job, Identifiable item, String itemTypeKey, TapeCartridge cartridge, long waitTimeout) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), cartridge == null ? null : InventoryTypeService.toVid(cartridge));
        setL7Title("notification.joex33.title", item == null ? null : item.getName(), itemTypeKey);
        // The description arguments are, in order: item name, item type key, cartridge name, and
        // timeout in whole minutes. For example, 90000 becomes 1 through integer division by
        // 60000.
        setL7Description("notification.joex33.text", item == null ? null : item.getName(), itemTypeKey, cartridge == null ? null : cartridge.getName(), waitTimeout / 60000);
    }
}
