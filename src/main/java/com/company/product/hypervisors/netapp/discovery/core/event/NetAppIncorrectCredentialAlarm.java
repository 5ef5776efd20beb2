/*
 * Alarm event for a discovery item whose credentials were rejected. The constructor sets the
 * shared update-failed title key with the item's name and a credential-specific description key,
 * and stores the item's id. getLParam returns that id. getRParam returns the discovery-item type
 * uuid, which is fixed when the field is initialized. Both values are final, so the alarm's target
 * never changes after construction.
 */
package com.company.product.hypervisors.netapp.discovery.core.event;

import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm raised when the credentials of a discovery item are incorrect.
 */
@EventObject(uuid = "52F9D1E700C9E46EF8948C821F39892C", id = "netapp.discovery.item.credentials.incorrect",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class NetAppIncorrectCredentialAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam = NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeUuid();
    
    public NetAppIncorrectCredentialAlarm(NetAppDiscoveryItem di) {
        setL7Title("netapp.event.di.update.failed.title", di.getName());
        // This description key takes no argument, so neither the host nor the name appears in it.
        setL7Description("netapp.event.di.update.failed.incorrect.credential");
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
