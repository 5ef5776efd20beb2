/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. The title reuses the update-failed key, while the text names both the machine and the
 * share. All values are fixed in the constructor and exposed through ParameterAware.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose machine could not reach the network share given as sharePath.
 */
@EventObject(uuid = "8B618C6E42BF42D1834B6A342E76AA80", id = "physical.discovery.item.cannot.connect.network.share", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalCannotConnectToNetworkShareAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The text key takes two arguments in order, the item host and then sharePath. sharePath is
    // passed on as given, with no check here.
    public PhysicalCannotConnectToNetworkShareAlarm(PhysicalDiscoveryItem di, String sharePath) {
        setL7Title("physical.event.di.update.failed.title", di.getName());
        setL7Description("physical.event.di.cannot.connect.network.share.text", di.getHost(), sharePath);
        lParam = di.getId();
        // Parameters refer to the item only, its id and inventory type uuid, so the share path
        // appears only in the text.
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
