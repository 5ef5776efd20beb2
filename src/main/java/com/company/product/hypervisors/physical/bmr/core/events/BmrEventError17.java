/*
 * Builds the bmr17 job event from the recovered item, the transporter name and the job descriptor.
 * It fills only the related vid, the localized title and the localized description, all in the
 * constructor.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr17: the transporter lost the connection during the recovery.
 */
@EventObject(
        uuid = "89A8F320398E4F0F9C85E37CA2D40356",
        id = "bmr17",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError17 extends AbstractJobEvent {

    public BmrEventError17(Identifiable item, String transporterName, JobTypeDescriptor descriptor) {
        // Guarding on item keeps the constructor from throwing when the item is unknown; the
        // related vid is then null.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.bmr17.title", item == null ? null : item.getName());
        // The description gets the transporter name first and the descriptor's source object
        // second. A null descriptor becomes a null argument, not an error.
        setL7Description("notification.bmr17.text", transporterName, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
