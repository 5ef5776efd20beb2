/*
 * Builds the bmr11 job event entirely in its constructor. The recovered item becomes the related
 * vid. The item name, the transporter name and the job descriptor fill the localized title and
 * description. The class declares no fields of its own.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr11: the transporter could not prepare the target machine.
 */
@EventObject(
        uuid = "5CE9644BD6BC4E3FB3176CC742162231",
        id = "bmr11",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError11 extends AbstractJobEvent {

    public BmrEventError11(Identifiable item, String transporterName, JobTypeDescriptor descriptor) {
        // A null item yields a null vid here and a null name in the title instead of a
        // NullPointerException. Every nullable object argument in this constructor is guarded the
        // same way.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.bmr11.title", item == null ? null : item.getName());
        // transporterName is passed on unchanged and may be null. The descriptor contributes its
        // source object, fetched with false, or null when no descriptor is given.
        setL7Description("notification.bmr11.text", transporterName, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
