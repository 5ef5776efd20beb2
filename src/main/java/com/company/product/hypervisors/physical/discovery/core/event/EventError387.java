/*
 * Non-transient event that pairs a physical discovery item with its transporter host, with INFO,
 * WARNING or ERROR severity allowed. Title, text and both ParameterAware values are set once in
 * the constructor and never change afterwards.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Error387: the transporter of a physical discovery item has no pre-shared key, raised as an alarm.
 */
@EventObject(uuid = "CF0D157669764EC6905745591CD56D07", id = "error387", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError387 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // di and transporterHost must both be non-null. The item name fills the title, and the
    // transporter's name, not the item host, fills the text.
    public EventError387(PhysicalDiscoveryItem di, TransporterHost transporterHost) {
        setL7Title("notification.error387.title", di.getName());
        setL7Description("notification.error387.text", transporterHost.getName());
        // The parameters refer to the item only: lParam is its id and rParam its inventory type
        // uuid, so the transporter is recorded only in the text.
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
