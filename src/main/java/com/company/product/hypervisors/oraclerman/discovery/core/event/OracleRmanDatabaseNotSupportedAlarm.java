/*
 * Builds the alarm for an Oracle RMAN discovery item whose database version is not supported at
 * all. Like the archivelog and below-version alarms, it has its own title key filled with the item
 * name. The description names the database SID. The item id and inventory type UUID go to the
 * ParameterAware getters. It is non-transient with info, error or warning severity.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose database reported no supported version. It keeps its own title.
 */
@EventObject(uuid = "EFF85B01A97049FF9BC734756DFCBA94", id = "oraclerman.discovery.item.database.not.supported", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanDatabaseNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanDatabaseNotSupportedAlarm(OracleRmanDiscoveryItem di) {
        // Taking the item name here while the description takes the SID lets the message name both
        // the item and its database.
        setL7Title("oracle.rman.event.di.database.not.supported.title", di.getName());
        setL7Description("oracle.rman.event.di.database.not.supported.text", di.getDatabaseSid());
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
