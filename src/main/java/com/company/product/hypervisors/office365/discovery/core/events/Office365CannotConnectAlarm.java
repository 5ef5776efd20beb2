/*
 * Builds a non-transient event for one discovery item, allowing INFO, ERROR and WARNING
 * severities. The title key, filled with the item's name, is shared with the other discovery item
 * alarms here; only the description key ending in text6 and the annotation set this one apart.
 * getLParam returns the item's id and getRParam the discovery item type uuid.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Microsoft 365 discovery item whose refresh failed: Microsoft 365 could not be reached.
 */
@EventObject(uuid = "9F44B7D673A44F3A88CEA9137A8DE9BF", id = "office365.discovery.item.cannot.connect",
      isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
      PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class Office365CannotConnectAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so every instance reports the same type uuid, read once at class load.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    public Office365CannotConnectAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text6");
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
