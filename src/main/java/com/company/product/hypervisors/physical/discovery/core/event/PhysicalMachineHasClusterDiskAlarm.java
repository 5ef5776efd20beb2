/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. It uses the shared update-failed title and its own cluster-disk text. The item id and
 * inventory type uuid are stored for ParameterAware, all in the constructor.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose machine has a cluster disk, which needs a confirmation before it is added.
 */
@EventObject(uuid = "E8D9A1B4D6794F008AC6D72C4E87ABE5", id = "physical.discovery.item.has.cluster.disk", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalMachineHasClusterDiskAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The item name fills the title and the host fills the text. di must not be null, since every
    // step reads it.
    public PhysicalMachineHasClusterDiskAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title", di.getName());
        setL7Description("physical.event.di.has.cluster.disk.text", di.getHost());
        lParam = di.getId();
        // rParam comes from the inventory type info of the item instance, not from a field stored
        // on di.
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
