/*
 * Builds the alarm for an Oracle RMAN discovery item whose database version is below the supported
 * range. Unlike its above-version counterpart, it uses a dedicated title key, still filled with
 * the item name. The description names the database SID. The item id and inventory type UUID are
 * fixed for the ParameterAware getters. It is non-transient and accepts info, error or warning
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
 * Alarm of an Oracle RMAN discovery item whose database version is older than the oldest supported one. It keeps its own title.
 */
@EventObject(uuid = "EFEA292077184C28949704867B607BD1", id = "oraclerman.discovery.item.database.below.supported.version", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanDatabaseBelowSupportedVersionAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanDatabaseBelowSupportedVersionAlarm(OracleRmanDiscoveryItem di) {
        // This title key differs from the shared update-failed key used by the above-version
        // database alarm, so the two show different titles.
        setL7Title("oracle.rman.event.di.database.below.supported.version.title", di.getName());
        setL7Description("oracle.rman.event.di.database.below.supported.version.text", di.getDatabaseSid());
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
