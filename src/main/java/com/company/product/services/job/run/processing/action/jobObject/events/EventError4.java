/*
 * Builds the error4 job notification for an item whose data is not found, in two forms that share
 * one title key and one text key. One form names a storage and a target name, the other a tape
 * device and a device type. Each form links the item and the second object by vid. All values go
 * through setters inherited from AbstractJobEvent, with null inputs turning into null arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Job event "error4". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "EEE212FFB526545F9B101AA3E79BDC90",
        id = "error4",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError4 extends AbstractJobEvent {

    /**
     * The item is not found on the storage that should hold its data; targetName names the copy
     * being made, when there is one.
     */
    public EventError4(Job job, Identifiable item, String targetName, StorageType storage, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The storage is linked by its vid next to the item's, in that order.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), storage == null ? null : InventoryTypeService.toVid(storage));
        setL7Title("notification.error4.title", item == null ? null : item.getName());
        // Description arguments are item name, target name, storage name and source object.
        // targetName is passed unchanged and may be null.
        setL7Description("notification.error4.text", item == null ? null : item.getName(), targetName, storage == null ? null : storage.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }

    // Tape form with the same keys. Positions two and three of the description hold the tape
    // device name and the device type instead of the target and storage.
    public EventError4(Job job, Identifiable item, TapeDevice tapeDevice, String deviceType, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), tapeDevice == null ? null : InventoryTypeService.toVid(tapeDevice));
        // Unlike the storage form, the title also gets the device type as a second argument.
        setL7Title("notification.error4.title", item == null ? null : item.getName(), deviceType);
        setL7Description("notification.error4.text", item == null ? null : item.getName(), tapeDevice == null ? null : tapeDevice.getName(), deviceType, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
