/*
 * Defines the persistent job event error252 about an action on a tape cartridge. The action text
 * is an argument of both the title and the description, and the cartridge is linked by its vid.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * Job event "error252". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "CC247D36022553509662BBB4D1C229E5",
        id = "error252",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError252 extends AbstractJobEvent {

    // Null arguments are tolerated. A null job skips the job info, a null cartridge gives a null
    // related vid and a null name, and a null action is passed on unchanged.
    public EventError252(Job job, String action, TapeCartridge cartridge) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(cartridge == null ? null : InventoryTypeService.toVid(cartridge));
        setL7Title("notification.error252.title", action);
        // The description arguments are, in order, the action and the cartridge name.
        setL7Description("notification.error252.text", action, cartridge == null ? null : cartridge.getName());
    }
}
