/*
 * Builds the alarm for an Oracle RMAN discovery item whose host rejected the OS login. The title
 * uses the shared update-failed key with the item name. The description takes host and OS username
 * in that order. The item id and inventory type UUID are fixed as the left and right parameters.
 * The event is non-transient.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose host refused the OS account.
 */
@EventObject(uuid = "087FD39A641F43698130CC9D475039F1", id = "oraclerman.discovery.item.invalid.login", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanInvalidLoginAlarm(OracleRmanDiscoveryItem di) {
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // The same arguments as the host access-denied alarm; only the text key tells a rejected
        // login from denied access.
        setL7Description("oracle.rman.event.di.invalid.login.text", di.getHost(), di.getOsUsername());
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
