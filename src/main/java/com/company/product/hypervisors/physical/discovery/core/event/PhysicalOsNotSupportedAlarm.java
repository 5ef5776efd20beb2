/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. The constructor sets the shared update-failed title, an OS-not-supported text and the
 * item id and inventory type uuid exposed through ParameterAware.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose machine runs an OS that is not supported.
 */
@EventObject(uuid = "7B1CD6D596AE46A1AC8A2B87BD4416CA", id = "physical.discovery.item.os.not.supported", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalOsNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The item name fills the title and the item host fills the text. The OS itself is not passed
    // in, so the text can only name the machine.
    public PhysicalOsNotSupportedAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title", di.getName());
        setL7Description("physical.event.di.os.not.supported.text", di.getHost());
        lParam = di.getId();
        // rParam comes from InventoryTypeService for this item instance, not from a stored field
        // of di.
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
