/*
 * Non-transient alarm for one physical discovery item, with INFO, WARNING or ERROR severity
 * allowed. Everything is set in the constructor. The title reuses the update-failed key of the
 * other discovery alarms, and the text is specific to denied access.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of a physical discovery item whose machine denied access to the given credentials.
 */
@EventObject(uuid = "4D0CF665EA5A413AB0989384C6BD8B88", id = "physical.discovery.item.access.denied", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The item name fills the shared title and the item host fills the access-denied text; no
    // credential value is placed in either.
    public PhysicalAccessDeniedAlarm(PhysicalDiscoveryItem di) {
        setL7Title("physical.event.di.update.failed.title", di.getName());
        setL7Description("physical.event.di.access.denied.text", di.getHost());
        // Both parameters are derived from di alone: its id, and the type uuid of its inventory
        // type.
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
