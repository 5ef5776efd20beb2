/*
 * Builds the alarm raised when an Oracle RMAN discovery item's host runs an OS version above the
 * supported range. The title key gets the item name, the description key gets the host, and the
 * item id and inventory type UUID become the ParameterAware left and right parameters. It is
 * non-transient, with info, error or warning severity allowed.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose host runs an OS version newer than the newest supported one.
 */
@EventObject(uuid = "0FAD1ECCBFB84D4398259061E5632C25", id = "oraclerman.discovery.item.above.supported.os.version", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanAboveSupportedOsVersionAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanAboveSupportedOsVersionAlarm(OracleRmanDiscoveryItem di) {
        // The title key is the same update-failed key used by most alarms here, so only the
        // description text tells this case apart.
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // The host is passed as the description argument, not the transporter, so a null host
        // reaches the text formatter as null.
        setL7Description("oracle.rman.event.di.above.supported.os.version.text", di.getHost());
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
