/*
 * Alarm event for a discovery item whose server could not be connected. The constructor sets the
 * shared update-failed title key with the item's name and a description key, and stores the item's
 * id. The two ParameterAware getters then return that id and the constant discovery-item type
 * uuid, which together point the alarm at the affected item. Both values are set once and never
 * change.
 */
package com.company.product.hypervisors.netapp.discovery.core.event;

import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when the server of a discovery item cannot be connected.
 */
@EventObject(uuid = "81096F701AEC4BD1A2949E6EE71011CA", id = "netapp.discovery.item.server.cannot.connect",
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class NetAppCannotConnectAlarm extends AbstractEvent implements ParameterAware{
    
    private final Long lParam;
    private final Long rParam = NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeUuid();


    public NetAppCannotConnectAlarm(NetAppDiscoveryItem di) {
        setL7Title("netapp.event.di.update.failed.title", di.getName());
        // Unlike the credential and version alarms, this description key takes the host as its
        // argument.
        setL7Description("netapp.event.di.update.failed.server.cannot.connect", di.getHost());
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
