/*
 * Defines the persistent job event error256 about a single tape device. The device is linked by
 * its vid and named in the description, while the title takes no arguments.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Job event "error256". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "B6149B926B5554ED8A029A41E64A6BB3",
        id = "error256",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError256 extends AbstractJobEvent {

    // The job and the device may each be null. A null job leaves the job info unset, and a null
    // device yields a null vid and a null name instead of an exception.
    public EventError256(Job job, TapeDevice tapeDevice) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(tapeDevice == null ? null : InventoryTypeService.toVid(tapeDevice));
        setL7Title("notification.error256.title");
        setL7Description("notification.error256.text", tapeDevice == null ? null : tapeDevice.getName());
    }
}
