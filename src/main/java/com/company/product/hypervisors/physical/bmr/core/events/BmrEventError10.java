/*
 * Job event for the bmr10 notification. It takes the item, the transporter name, the target name
 * and the job descriptor, and builds its title and text keys from them.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr10: the target disk given by targetName could not be written through the transporter.
 */
@EventObject(
        uuid = "D9187C12AEA044F2815BB61FABBBE435",
        id = "bmr10",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError10 extends AbstractJobEvent {

    public BmrEventError10(Identifiable item, String transporterName, String targetName, JobTypeDescriptor descriptor) {
        // Only the item is linked as a related vid. The transporter and target arrive as plain
        // names, so nothing else is related.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.bmr10.title", item == null ? null : item.getName());
        // The names go into the text as given, null included, followed by the descriptor's source
        // object, or null when there is no descriptor.
        setL7Description("notification.bmr10.text", transporterName, targetName, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
