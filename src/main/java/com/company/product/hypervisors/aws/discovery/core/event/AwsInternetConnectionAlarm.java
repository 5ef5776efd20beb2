/*
 * Builds a persistent alarm for one AWS discovery item. The constructor sets localized title and
 * description keys with the item's name as argument, and keeps the item's id. The ParameterAware
 * getters return that id together with the discovery item type id to point at the affected item.
 */
package com.company.product.hypervisors.aws.discovery.core.event;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because AWS cannot be reached. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "93C9EEE831134886B14491D2A343F9B3",
        id = "aws.discovery.item.internet.connection",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AwsInternetConnectionAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = AwsConstants.TYPE.AWS_DISCOVERY_ITEM.getTypeUuid();

    // The item must not be null, since its name and id are read here.
    public AwsInternetConnectionAlarm(AwsDiscoveryItem di) {
        setL7Title("aws.event.di.update.failed.title", di.getName());
        // The description key is what marks this alarm as a connection failure; the title key is
        // shared with the other AWS alarms.
        setL7Description("aws.event.di.update.failed.internet.connection", di.getName());
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    // Static, so all instances of this alarm return the same type id.
    public Long getRParam() {
        return rParam;
    }
}
