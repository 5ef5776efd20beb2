/*
 * Defines the persistent job event error224, which reports on one tape device and one cartridge.
 * Both are attached as related vids, and both names are passed into the description text.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Job event "error224". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "D81E7363859B5FDDBF2650FE0265FB3C",
        id = "error224",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError224 extends AbstractJobEvent {

    // Any argument may be null. A null job leaves the job info unset, and a null device or
    // cartridge puts null in place of its vid and its name instead of throwing.
    public EventError224(Job job, TapeDevice tapeDevice, TapeCartridge cartridge) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The device vid comes first and the cartridge vid second, the same order as the two names
        // in the description below.
        setRelatedVids(tapeDevice == null ? null : InventoryTypeService.toVid(tapeDevice), cartridge == null ? null : InventoryTypeService.toVid(cartridge));
        setL7Title("notification.error224.title");
        setL7Description("notification.error224.text", tapeDevice == null ? null : tapeDevice.getName(), cartridge == null ? null : cartridge.getName());
    }
}
