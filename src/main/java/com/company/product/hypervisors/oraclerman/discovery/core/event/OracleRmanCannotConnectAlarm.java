/*
 * Builds the alarm for an Oracle RMAN discovery item whose host could not be reached. The
 * description also carries the failure message from the given cause. The title uses the shared
 * update-failed key with the item name. The item id and inventory type UUID are stored for the
 * ParameterAware getters. It is non-transient.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm of an Oracle RMAN discovery item whose host could not be connected to; the description carries the cause.
 */
@EventObject(uuid = "F7E4B11DF1EB4713BDC73723C5623D41", id = "oraclerman.discovery.item.cannot.connect", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OracleRmanCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public OracleRmanCannotConnectAlarm(OracleRmanDiscoveryItem di, Throwable cause) {
        setL7Title("oracle.rman.event.di.update.failed.title", di.getName());
        // A null cause is tolerated and passes null as the second argument. A non-null cause
        // passes getMessage(), which may itself be null, for example for an exception built
        // without a message.
        setL7Description("oracle.rman.event.di.cannot.connect.text", di.getHost(), cause == null ? null : cause.getMessage());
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
