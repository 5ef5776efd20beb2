/*
 * Builds the alarm for an Oracle RMAN discovery item whose host denied access to the configured OS
 * account. The title uses the shared update-failed key with the item name. The description takes
 * two arguments, host then OS username. The item id and inventory type UUID are stored for the
 * ParameterAware getters. The event is non-transient.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose host denied access to the OS account.
 */
@EventObject(uuid = "2313DA64FC4A4AD8950E9F18BD7F5CB4", id = "oraclerman.discovery.item.access.denied", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanAccessDeniedAlarm(OracleRmanDiscoveryItem di) {
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // The argument order, host first and OS username second, must match the placeholders in
        // this text key.
        setL7Description("oracle.rman.event.di.access.denied.text", di.getHost(), di.getOsUsername());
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
