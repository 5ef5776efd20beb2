/*
 * Builds a persistent alarm for a discovery item whose subscription is not enabled. The title
 * carries the item name, and the description names the subscription. It is linked to the item
 * through its id and the discovery item type id.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "35858B2A3CA441AAB906288AE0DFE88D",
        id = "azure.discovery.item.subscription.not.enabled",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AzureSubscriptionNotEnabledAlarm extends AbstractEvent implements ParameterAware {

    // Holds the id of the discovery item that failed to update.
    private final Long lParam;

    // Computed once per class from the AZURE_DISCOVERY_ITEM type, and the same value as in the
    // other Azure discovery alarms.
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // Reads both the name and the id from di, so a null item fails at once.
    public AzureSubscriptionNotEnabledAlarm(AzureDiscoveryItem di, String subscriptionName) {
        setL7Title("azure.event.di.update.failed.subscription.not.enabled.title", di.getName());
        setL7Description("azure.event.di.update.failed.subscription.not.enabled.text", subscriptionName);
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
