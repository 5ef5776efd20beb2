/*
 * Builds the alarm for an Oracle RMAN discovery item whose database account lacks the needed
 * privileges. The title uses the shared update-failed key with the item name. The description
 * names the database SID and the database username. The item id and inventory type UUID go to the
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
 * Alarm of an Oracle RMAN discovery item whose database account lacks the privileges needed.
 */
@EventObject(uuid = "F2612EE215174F079CCCF2D80C9D6842", id = "oraclerman.discovery.item.database.access.denied", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanDatabaseAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanDatabaseAccessDeniedAlarm(OracleRmanDiscoveryItem di) {
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // This uses the database username, not the OS username used by the host-level
        // access-denied alarm. The SID comes first, matching the key's placeholder order.
        setL7Description("oracle.rman.event.di.database.access.denied.text", di.getDatabaseSid(), di.getDbUsername());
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
