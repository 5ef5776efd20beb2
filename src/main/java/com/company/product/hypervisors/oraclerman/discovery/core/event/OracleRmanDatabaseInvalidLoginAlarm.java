/*
 * Builds the alarm for an Oracle RMAN discovery item whose database refused the configured
 * database login. The title uses the shared update-failed key with the item name. The description
 * names the database SID and the database username. The item id and inventory type UUID become the
 * left and right parameters. The event is non-transient.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose database refused the database account.
 */
@EventObject(uuid = "6495A5BCAEB84E67832EC5634B09FB12", id = "oraclerman.discovery.item.database.invalid.login", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanDatabaseInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanDatabaseInvalidLoginAlarm(OracleRmanDiscoveryItem di) {
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // The arguments match the database access-denied alarm; only the text key separates a
        // refused login from missing privileges.
        setL7Description("oracle.rman.event.di.database.invalid.login.text", di.getDatabaseSid(), di.getDbUsername());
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
