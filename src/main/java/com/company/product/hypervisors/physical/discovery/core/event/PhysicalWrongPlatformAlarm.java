/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. The text names the host together with the item's declared TYPE, and the title reuses
 * the shared update-failed key. All values are fixed in the constructor.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose machine runs an OS of another platform than the item's type.
 */
@EventObject(uuid = "64F091A01A9349009423D88707A49DBB", id = "physical.discovery.item.wrong.platform", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalWrongPlatformAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The text key takes two arguments, di's host and then di's TYPE value. The platform actually
    // found on the machine is not passed in.
    public PhysicalWrongPlatformAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title", di.getName());
        setL7Description("physical.event.di.wrong.platform.text", di.getHost(), di.getType());
        lParam = di.getId();
        // rParam is the inventory type uuid from InventoryTypeService, which is separate from the
        // TYPE value shown in the text.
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
