/*
 * Builds a critical, dismissible, non-unique event naming one transporter host that cannot be
 * updated automatically. The host id is the left parameter and the transporter resource type the
 * right one, which lets the event be tied to that inventory item. The title gets the host's name,
 * and the description gets its inventory id and name.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A transporter cannot be updated by the product and must be updated by hand. As ParameterAware, getLParam gives the item id and getRParam its resource type.
 */
@EventObject(uuid = "6873E3D3923D43159C8D5D3ECFB703C8", id = "error240", isCritical = true, isTransient = false, dismissible = true, unique = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError240 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Fixed for the class, so every instance reports the same resource type.
    private final Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventError240(TransporterHost transporterHost) {
        super();
        // transporterHost must not be null. Its id, name and vid are taken once, so the event
        // keeps the values it had when created.
        this.lParam = transporterHost.getId();
        setL7Title("notification.error240.title", transporterHost.getName());
        setL7Description("notification.error240.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName());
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
