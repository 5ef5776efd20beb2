/*
 * Builds the bmr16 job event for a recovered item. The item's vid is the related vid and its name
 * is the title. The transporter name and the target name describe where the recovery was going.
 * There are no fields beyond those of AbstractJobEvent.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr16: the target disk given by targetName is too small for the source disk.
 */
@EventObject(
        uuid = "8CA007EE66BC4B068224E27C4CE9756A",
        id = "bmr16",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError16 extends AbstractJobEvent {

    public BmrEventError16(Identifiable item, String transporterName, String targetName, JobTypeDescriptor descriptor) {
        // A null item gives a null related vid. The title below uses the same null fallback for
        // the name.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.bmr16.title", item == null ? null : item.getName());
        // The transporter name and the target name are passed unguarded and in that order,
        // followed by the descriptor's source object. For example, transporter "t1" and target
        // "sda" become the first two description arguments.
        setL7Description("notification.bmr16.text", transporterName, targetName, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
