/*
 * Builds a persistent event raised when a refresh of an Azure discovery item finds that its
 * storage account does not exist. The constructor sets localized title and description keys, both
 * filled with the item's name, and records the item's id as lParam. rParam is the same discovery
 * item type id for every instance. The two ParameterAware getters expose this pair, which ties the
 * event to the affected item.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because the storage account does not exist. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "D047FB76A99B40ACB617FD928CA7C566",
        id = "azure.discovery.item.account.non.existent",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AzureAccountNonExistentAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null, because its name and id are read straight away.
    public AzureAccountNonExistentAlarm(AzureDiscoveryItem di) {
        // This title key is shared with the credentials and client-secret alarms; only the
        // description key tells the three failures apart.
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("azure.event.di.update.failed.account.non.existent", di.getName());
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
