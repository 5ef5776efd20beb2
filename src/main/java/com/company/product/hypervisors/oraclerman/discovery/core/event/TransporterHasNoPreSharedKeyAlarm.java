/*
 * Builds the alarm attached to an Oracle RMAN discovery item whose transporter host has no
 * pre-shared key yet. It takes the same two inputs as error400: the item name fills the title and
 * the transporter host name fills the description. Both keys, however, are dedicated Oracle RMAN
 * keys. The item id and inventory type UUID become the left and right parameters. The event is
 * non-transient with info, error or warning severity.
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
 * Attached to an Oracle RMAN discovery item whose transporter has no pre-shared key yet, so it cannot be used.
 */
@EventObject(uuid = "4CBF169FE428483B859E8B8BA1B803F9", id = "oraclerman.discovery.item.transporter.no.preshared.key", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterHasNoPreSharedKeyAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Both arguments are dereferenced in the first two statements, so neither may be null.
    public TransporterHasNoPreSharedKeyAlarm(OracleRmanDiscoveryItem di, TransporterHost transporterHost) {
        setL7Title("oracle.rman.event.di.transporter.no.preshared.key.title", di.getName());
        // The description names the transporter rather than the item's host, because the missing
        // key belongs to the transporter.
        setL7Description("oracle.rman.event.di.transporter.no.preshared.key.text", transporterHost.getName());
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
