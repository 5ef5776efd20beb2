/*
 * Builds a persistent alarm about one AWS discovery item. The constructor fills the localized
 * title and description from the item's name, and the ParameterAware getters return the item's id
 * and the discovery item type id, so the alarm points to that item.
 */
package com.company.product.hypervisors.aws.discovery.core.event;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because the access keys of the account are refused. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "5FE8848F041847A39B8ADA7DC54BFF70",
        id = "aws.discovery.item.credentials.incorrect",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AwsCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = AwsConstants.TYPE.AWS_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, since its name is read at once. The name is the only argument to both
    // text keys.
    public AwsCredentialsIncorrectAlarm(AwsDiscoveryItem di) {
        // The title key is shared with the other AWS discovery alarms; only the description key
        // tells the causes apart.
        setL7Title("aws.event.di.update.failed.title", di.getName());
        setL7Description("aws.event.di.update.failed.credentials.incorrect", di.getName());
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    // Static, so every instance of this alarm returns the same type id.
    public Long getRParam() {
        return rParam;
    }
}
