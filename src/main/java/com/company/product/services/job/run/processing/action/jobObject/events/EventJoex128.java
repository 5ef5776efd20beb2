/*
 * Builds the joex128 job event for one item and a tape cartridge. It sets the job's id, links both
 * by vid, and fills the title and description from the joex128 keys. The title names only the
 * item, while the description adds the cartridge's name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * Job event "joex128". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "E958BFDFFCA057D7ABB51417888FAD00",
        id = "joex128",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex128 extends AbstractJobEvent {

    public EventJoex128(Job job, Identifiable item, TapeCartridge cartridge) {
        // Without a job, no job info is set and the base class default stays.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The vids go by position, item then cartridge. A null cartridge leaves the second slot
        // null, and the item is still linked.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), cartridge == null ? null : InventoryTypeService.toVid(cartridge));
        setL7Title("notification.joex128.title", item == null ? null : item.getName());
        // The values are item name, then cartridge name. A null cartridge gives null there, and
        // getName is not called.
        setL7Description("notification.joex128.text", item == null ? null : item.getName(), cartridge == null ? null : cartridge.getName());
    }
}
