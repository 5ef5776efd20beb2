/*
 * Builds a persistent event raised when a refresh of an Azure discovery item fails because the
 * client secret has expired. The constructor localizes a shared title key and an expired-secret
 * description key with the item's name, and keeps the item's id in lParam. rParam is a static type
 * id that is the same for every instance. Through ParameterAware, the two values identify which
 * discovery item the alarm belongs to.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because the client secret has expired. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "0EDDE9C51BDA4783BCFBA818B5B7639F",
        id = "azure.discovery.item.expired.client.secret",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AzureExpiredClientSecretAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // Requires a non-null item, because its name and id are read in the constructor.
    public AzureExpiredClientSecretAlarm(AzureDiscoveryItem di) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        // Only this description key differs from the account and credentials alarms; the title and
        // the parameters are built the same way.
        setL7Description("azure.event.di.update.failed.expired.client.secret", di.getName());
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
