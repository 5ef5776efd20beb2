/*
 * Alarm event for a discovery item whose system version is not supported. The constructor reads
 * only the item's name and id. The name fills the shared update-failed title, the description key
 * takes no argument, and the id becomes the left parameter. The right parameter is always the
 * discovery-item type uuid.
 */
package com.company.product.hypervisors.netapp.discovery.core.event;

import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when the version of a discovery item's system is not supported.
 */
@EventObject(uuid = "8E1620CEDD4141BE99FCDA516DD422C5", id = "netapp.discovery.item.version.not.supported",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class NetAppVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam = NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeUuid();

    // The item must not be null, because its name and id are dereferenced at once.
    public NetAppVersionNotSupportedAlarm(NetAppDiscoveryItem di) {
        setL7Title("netapp.event.di.update.failed.title", di.getName());
        setL7Description("netapp.event.di.update.failed.not.supported.version");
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
