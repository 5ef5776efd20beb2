/*
 * Persistent alarm event for a discovery item whose host carries a transporter that cannot be
 * used. Its title names the host, and its description names the host and the transporter. lParam
 * and rParam hold the item's id and inventory type uuid, which the ParameterAware getters return.
 */
package com.company.product.hypervisors.shared.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Persistent alarm of a discovery item whose host runs a transporter that cannot be used for it.
 * lParam and rParam point back to the item: its id and its inventory type uuid.
 */
@EventObject(uuid = "56CE54188C394E01B2FF0B5064F9AC65",
        id = "discovery.item.transporter.cannot.be.used",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterCannotBeUsedAlarm extends AbstractEvent implements ParameterAware {

    // Set once in the constructor from the item's id; null if the item has no id yet.
    private final Long lParam;
    // Taken from the inventory type registered for the item's runtime class.
    private final Long rParam;

    // transporterHost must not be null, since its name is read for the description; host is only
    // formatted into the texts.
    public TransporterCannotBeUsedAlarm(DiscoveryItem di, String host, TransporterHost transporterHost) {
        setL7Title("universal.event.di.transporter.cannot.be.used.title", host);
        setL7Description("universal.event.di.transporter.cannot.be.used.text", host, transporterHost.getName());
        lParam = di.getId();
        // Resolved through InventoryTypeService from the instance, so the uuid follows the
        // concrete item type.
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
