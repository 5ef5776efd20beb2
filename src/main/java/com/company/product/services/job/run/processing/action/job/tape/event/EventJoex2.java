/*
 * Defines the persistent job event joex2 about a tape device. The device is linked by its vid and
 * named in the description, together with a reason.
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
 * Job event "joex2". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "F17140852A7558C3A526FAECAEF9BD5A",
        id = "joex2",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex2 extends AbstractJobEvent {

    // A null job or device is tolerated. The job info, or the device vid and name, are then left
    // null.
    public EventJoex2(Job job, TapeDevice tapeDevice, String reason) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(tapeDevice == null ? null : InventoryTypeService.toVid(tapeDevice));
        setL7Title("notification.joex2.title");
        // The reason goes through getReason, which is not declared in this class, rather than
        // being used raw. The device name is the first description argument and the reason the
        // second.
        setL7Description("notification.joex2.text", tapeDevice == null ? null : tapeDevice.getName(), getReason(reason));
    }
}
