/*
 * Non-transient event raised for a physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. All of its content is fixed in the constructor: a localised title and text built from
 * the item, plus two Long values that ParameterAware exposes later.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Warning, given once per item, that a physical machine has a cluster disk, which is not backed up.
 */
@EventObject(uuid = "786C000BAE5346739F21577E442D9FF5", id = "error326", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError326 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The title key is filled with the item name and the text key with its host. di must not be
    // null, since every line reads from it.
    public EventError326(PhysicalDiscoveryItem di) {
        setL7Title("notification.error326.title", di.getName());
        setL7Description("notification.error326.text", di.getHost());
        lParam = di.getId();
        // rParam comes from the inventory type info looked up for this item through
        // InventoryTypeService, not from a field of di itself.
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
