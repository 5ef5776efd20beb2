/*
 * Alarm event for a discovery item whose account lacks the permissions it needs. Like the other
 * discovery alarms, it sets the shared update-failed title key with the item's name. It keeps the
 * item's id as the left parameter and the discovery-item type uuid as the right one.
 */
package com.company.product.hypervisors.netapp.discovery.core.event;

import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.version.VersionService;

/**
 * Alarm raised when the given credential has insufficient permissions.
 */
@EventObject(uuid = "0F3802F76F7A443E95A9CABA169EE7B0", id = "netapp.discovery.item.insufficient.permission",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class NetAppInsufficientPermissionAlarm extends AbstractEvent implements ParameterAware{

    private final Long lParam;
    private final Long rParam = NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeUuid();


    public NetAppInsufficientPermissionAlarm(NetAppDiscoveryItem di) {
        setL7Title("netapp.event.di.update.failed.title", di.getName());
        // The description argument does not come from the item. It is the product name, read from
        // VersionService each time an alarm is constructed.
        setL7Description("netapp.event.di.update.failed.insufficient.permission", VersionService.getProductVersion().getProductName());
        lParam = di.getId();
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
