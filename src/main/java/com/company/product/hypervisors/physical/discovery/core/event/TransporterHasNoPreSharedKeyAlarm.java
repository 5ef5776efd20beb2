/*
 * Builds a persistent alarm event about a physical discovery item whose transporter host has no
 * pre-shared key. The constructor fills the localized title with the item's name and the
 * description with the transporter host's name. It also records two numeric parameters that the
 * event framework reads back through the ParameterAware getters.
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
 * Attached to a physical discovery item whose transporter has no pre-shared key yet, so it cannot be used.
 */
@EventObject(uuid = "48174EC5D5FC47EE9B88CB209291E124", id = "physical.discovery.item.transporter.no.preshared.key", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterHasNoPreSharedKeyAlarm extends AbstractEvent implements ParameterAware {

    // The discovery item's id, returned as the left parameter.
    private final Long lParam;
    private final Long rParam;

    // Both arguments must be non-null, since their names and the item's id and type are read here
    // without checks.
    public TransporterHasNoPreSharedKeyAlarm(PhysicalDiscoveryItem di, TransporterHost transporterHost) {
        setL7Title("physical.event.di.transporter.no.preshared.key.title", di.getName());
        setL7Description("physical.event.di.transporter.no.preshared.key.text", transporterHost.getName());
        lParam = di.getId();
        // The right parameter is the type uuid taken from the item's inventory type info, so the
        // event records both which item it concerns and what kind of item that is.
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
