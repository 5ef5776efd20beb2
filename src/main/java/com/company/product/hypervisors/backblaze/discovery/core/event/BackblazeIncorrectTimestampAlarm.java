/*
 * Builds a persistent alarm for a Backblaze item whose refresh failed on the clock difference.
 * Title and description are localized with the item name as argument. The annotation gives the
 * event its id and its allowed severities. ParameterAware exposes the item id together with the
 * fixed discovery item type, which lets the alarm be matched to the item it concerns.
 */
package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because the clock of this machine differs too much from the server time. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "045F2E68FC9F469E8938150DAF7AF5E0",
        id = "backblaze.discovery.item.incorrect.timestamp",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class BackblazeIncorrectTimestampAlarm extends AbstractEvent implements ParameterAware {

    // Set once in the constructor to the item's id.
    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because its name and id are read without checks.
    public BackblazeIncorrectTimestampAlarm(BackblazeDiscoveryItem di) {
        // The title key is shared with the other Backblaze alarms. Only the incorrect.timestamp
        // description key sets this alarm apart.
        setL7Title("backblaze.event.di.update.failed.title", di.getName());
        setL7Description("backblaze.event.di.update.failed.incorrect.timestamp", di.getName());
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
