/*
 * Builds a non-transient event for one discovery item, allowing INFO, ERROR and WARNING
 * severities. Its title uses the shared failure title key with the item's name, and its
 * description uses the key ending in text3. getLParam returns the item's id and getRParam the type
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
 * Alarm on a Microsoft 365 discovery item whose refresh failed: The client certificate is not registered on the Azure application.
 */
@EventObject(uuid = "62C90B66E48C47DF9ADB22C43529D411", id = "office365.discovery.item.certificate.invalid",
      isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
      PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError358 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static and computed once at class load, so all instances share it.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // The item must not be null: its name is read first and its id last.
    public EventError358(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text3");
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
