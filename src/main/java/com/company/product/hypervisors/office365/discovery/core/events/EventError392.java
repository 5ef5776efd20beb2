/*
 * Builds a non-transient event for one discovery item, allowing INFO, ERROR and WARNING
 * severities. Its title uses office365.event.di.update.failed.title with the item's name, and its
 * description uses the key ending in text4. getLParam returns the item's id and getRParam the type
 * uuid of the discovery item type.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Microsoft 365 discovery item whose refresh failed: The account has multi-factor authentication enabled, so it cannot sign in with its user name and password.
 */
@EventObject(uuid = "C04D407336D040B492BC310CB0B8BB9C", id = "office365.discovery.item.mfa.enabled",
      isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
      PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError392 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so it is read once when the class loads and shared by every instance.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // A null item throws NullPointerException at the first line, before any field is set.
    public EventError392(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text4");
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
