/*
 * A persisted (non-transient) event raised when a personal account is found on an Office 365
 * discovery item, which the Graph-based discovery does not support. It carries localized title and
 * description keys, and through ParameterAware it exposes the item's id as the left parameter and
 * the discovery-item type UUID as the right one. Together these let the event be tied to the item
 * it concerns.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "A1B2C3D4E5F67890123456789ABCDEF0", id = "office365.discovery.item.microsoft.account.configuration",
      isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
      PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class Office365MicrosoftPersonalAccountAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so it is resolved once when the class loads and shared by every instance; it
    // identifies the kind of object that lParam refers to.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // The item name is the only argument, and it is used by the title; the description uses the
    // same key with no arguments. The item must be non-null, because its name and id are read
    // here.
    public Office365MicrosoftPersonalAccountAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.services.discovery.graph.personal.account.not.supported", di.getName());
        setL7Description("office365.services.discovery.graph.personal.account.not.supported");
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
