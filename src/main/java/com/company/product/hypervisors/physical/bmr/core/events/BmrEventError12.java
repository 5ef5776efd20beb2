/*
 * Builds the bmr12 job event in its constructor. It relates the event to the recovered item's vid,
 * titles it with the item name, and describes it with the transporter name and the job's source
 * object. There is no state beyond what AbstractJobEvent holds.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr12: the transporter on the target failed to deploy the recovered data.
 */
@EventObject(
        uuid = "0C901DD595A44892AA1B1CBCAF3B5CF6",
        id = "bmr12",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError12 extends AbstractJobEvent {

    public BmrEventError12(Identifiable item, String transporterName, JobTypeDescriptor descriptor) {
        // With a null item the related vid is null rather than the call failing. The title below
        // applies the same guard to the name.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.bmr12.title", item == null ? null : item.getName());
        // The arguments follow a fixed order: transporter name first, then the descriptor's source
        // object. Swapping them changes which value each position of the localized text receives.
        setL7Description("notification.bmr12.text", transporterName, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
