/*
 * Builds the alarm for an Oracle RMAN discovery item whose host OS version is below the supported
 * range. It mirrors the above-version alarm except for its own description key. The title uses the
 * shared update-failed key with the item name. The item id and inventory type UUID become the left
 * and right parameters. It is non-transient with info, error or warning severity.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose host runs an OS version older than the oldest supported one.
 */
@EventObject(uuid = "97E1CB08A01941DA8899D9CDE4A6416F", id = "oraclerman.discovery.item.below.supported.os.version", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanBelowSupportedOsVersionAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanBelowSupportedOsVersionAlarm(OracleRmanDiscoveryItem di) {
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // Only the host goes into the description, so the text names the machine and not the
        // detected OS version.
        setL7Description("oracle.rman.event.di.below.supported.os.version.text", di.getHost());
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
