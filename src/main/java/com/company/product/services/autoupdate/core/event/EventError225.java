/*
 * Builds a critical, dismissible, non-unique event for one transporter host. The host's id becomes
 * the left parameter and the transporter resource type the right one. The title and description
 * keys are filled with the host's name and with its inventory id from InventoryTypeService.toVid.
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
 * A transporter was still being deployed when the product update began. As ParameterAware, getLParam gives the item id and getRParam its resource type.
 */
@EventObject(uuid = "00B71943F94049658597D2204BB0D63E", id = "error225", isCritical = true, isTransient = false, dismissible = true, unique = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError225 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Set per class, so every instance reports the same resource type and only lParam tells one
    // host from another.
    private final Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventError225(TransporterHost th) {
        super();
        // th must not be null. Its id, name and vid are read once here, so later changes to the
        // host do not alter the event.
        this.lParam = th.getId();
        setL7Title("notification.error225.title", th.getName());
        setL7Description("notification.error225.text", InventoryTypeService.toVid(th), th.getName());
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
