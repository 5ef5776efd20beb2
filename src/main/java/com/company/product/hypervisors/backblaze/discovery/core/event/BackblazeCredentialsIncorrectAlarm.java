/*
 * Builds a persistent alarm for one Backblaze item, with its title and description localized from
 * keys that take the item name as argument. The annotation gives the event its id and the three
 * allowed severities. ParameterAware exposes the item id and the item type as the pair that points
 * the alarm at its item.
 */
package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because the application key is refused. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "EE6C87EA96364799B5EB6BD31B0C6DFB",
        id = "backblaze.discovery.item.credentials.incorrect",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BackblazeCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {

    // Fixed at construction from the item's id.
    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because its name and id are read directly.
    public BackblazeCredentialsIncorrectAlarm(BackblazeDiscoveryItem di) {
        // All three Backblaze alarms share this title key. This one differs only by its
        // credentials.incorrect description.
        setL7Title("backblaze.event.di.update.failed.title", di.getName());
        setL7Description("backblaze.event.di.update.failed.credentials.incorrect", di.getName());
        this.lParam = di.getId();
    }

    // Returns the id of the item this alarm was built for.
    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
