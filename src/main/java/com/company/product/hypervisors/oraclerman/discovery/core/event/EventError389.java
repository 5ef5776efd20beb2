/*
 * Builds the error389 event for an Oracle RMAN discovery item and the transporter host it uses.
 * The constructor sets the localized title and description and stores two numbers, which the
 * ParameterAware getters return unchanged. The annotation marks the event non-transient and lets
 * it carry info, error or warning severity.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Error389: the transporter of an Oracle RMAN discovery item is inaccessible.
 */
@EventObject(uuid = "456A0B38DE294AE0A2A6B172841397D6", id = "error389", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError389 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Both arguments are dereferenced straight away, so a null item or host throws
    // NullPointerException before either final field is set.
    public EventError389(OracleRmanDiscoveryItem di, TransporterHost transporterHost) {
        setL7Title("notification.error389.title", di.getName());
        setL7Description("notification.error389.text", transporterHost.getName());
        lParam = di.getId();
        // The right parameter is the type UUID of the item's inventory type, looked up from the
        // instance, and sits alongside the item id in the left one.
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
