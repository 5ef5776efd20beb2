/*
 * Builds a persistent alarm for a discovery item whose account type is not supported. The title
 * carries the item name, and the description carries the configuration link text. It points at the
 * item through its id and the discovery item type id.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "D74830C35C4B4B798EA6336748DD4747",
        id = "azure.discovery.item.account.type.not.supported",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AzureAccountTypeNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    // Holds the id of the discovery item that raised the alarm.
    private final Long lParam;

    // Shared by all instances; it is computed once from the AZURE_DISCOVERY_ITEM value hash when
    // the class loads.
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // A null item throws NullPointerException here, before the alarm exists.
    public AzureAccountTypeNotSupportedAlarm(AzureDiscoveryItem di) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("azure.event.di.update.failed.account.type.not.supported", AzureConstants.LINK_CONFIGURATION);
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
