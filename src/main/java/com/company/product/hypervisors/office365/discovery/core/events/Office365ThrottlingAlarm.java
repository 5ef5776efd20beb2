/*
 * A persisted event raised when an Office 365 discovery item fails to update. Its title and
 * description come from localized keys. Like the personal-account alarm, it exposes the item id as
 * the left parameter and the discovery-item type UUID as the right one, so the event can be linked
 * to its item.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "FE33CB04633143909D44441DEB19EE6B", id = "office365.discovery.item.throttling",
      isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
      PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class Office365ThrottlingAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static and computed once at class load, so every instance reports the same type UUID.
    private static Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // The title key takes the item name as its argument, while the description key is used with no
    // arguments. The item must be non-null.
    public Office365ThrottlingAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.event.di.update.failed.text8");
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
