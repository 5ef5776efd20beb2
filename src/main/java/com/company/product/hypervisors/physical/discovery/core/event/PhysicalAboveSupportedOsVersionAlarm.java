/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. The constructor fixes a localised title and text and the two Long values returned
 * through ParameterAware. Its title key is shared with several other discovery alarms, so only the
 * text tells them apart.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose machine runs an OS version newer than the newest supported one.
 */
@EventObject(uuid = "1592B863EFD4409CBF779F0B501FEE1D", id = "physical.discovery.item.above.supported.os.version", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalAboveSupportedOsVersionAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The shared update-failed title takes the item name, while the OS-version text takes only the
    // item host; di must not be null.
    public PhysicalAboveSupportedOsVersionAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title", di.getName());
        setL7Description("physical.event.di.above.supported.os.version.text", di.getHost());
        // lParam is the item id, and rParam is the uuid of its inventory type from
        // InventoryTypeService.
        lParam = di.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
