/*
 * Builds the alarm for an Oracle RMAN discovery item whose database version is above the supported
 * range. Unlike the OS alarms, the description names the database SID instead of the host. The
 * title uses the shared update-failed key with the item name. The item id and inventory type UUID
 * are kept as the left and right parameters. It is non-transient with info, error or warning
 * severity.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose database version is newer than the newest supported one.
 */
@EventObject(uuid = "1AB6D2F6D9094860B94348B4E168AD22", id = "oraclerman.discovery.item.database.above.supported.version", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanDatabaseAboveSupportedVersionAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanDatabaseAboveSupportedVersionAlarm(OracleRmanDiscoveryItem di) {
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // The SID is the only description argument, so items on the same host stay distinct in the
        // message.
        setL7Description("oracle.rman.event.di.database.above.supported.version.text", di.getDatabaseSid());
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
