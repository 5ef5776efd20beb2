/*
 * Builds the error400 event for an Oracle RMAN discovery item whose transporter lacks a pre-shared
 * key. Its shape matches error389: the title key gets the item's name, the description key gets
 * the transporter host's name, and the item id and inventory type UUID are fixed as the left and
 * right parameters. It is non-transient and accepts info, error or warning severity.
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
 * Error400: the transporter of an Oracle RMAN discovery item has no pre-shared key, raised as an alarm.
 */
@EventObject(uuid = "D8850B6B2BF04D70BA833432FB6DBC0D", id = "error400", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError400 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // A null item or transporter host fails with NullPointerException on the first two calls.
    public EventError400(OracleRmanDiscoveryItem di, TransporterHost transporterHost) {
        setL7Title("notification.error400.title", di.getName());
        setL7Description("notification.error400.text", transporterHost.getName());
        // Both parameters are final, so each value set here is the one the getters return for the
        // event's whole life.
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
