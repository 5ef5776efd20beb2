/*
 * Builds the bmr13 job event from the recovered item and the job descriptor alone, with no
 * transporter involved. The item's vid is the related vid. Its name appears in both the title and
 * the description.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr13: the recovery point of the backup is not usable.
 */
@EventObject(
        uuid = "453004F06D4844E59A94E5DA8CDD0F92",
        id = "bmr13",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError13 extends AbstractJobEvent {

    public BmrEventError13(Identifiable item, JobTypeDescriptor descriptor) {
        // A null item leaves the related vid null, and both name arguments below fall back to null
        // too.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.bmr13.title", item == null ? null : item.getName());
        // The item name is repeated here as the first description argument, ahead of the source
        // object that getSourceObject(false) returns. A null descriptor passes null.
        setL7Description("notification.bmr13.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
