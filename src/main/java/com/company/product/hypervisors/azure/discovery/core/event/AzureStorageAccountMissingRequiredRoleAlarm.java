/*
 * Builds a persistent alarm for a storage account that is missing a required role, raised against
 * a discovery item. The title names the storage account and not the item, and the description
 * takes no arguments.
 */
package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "B711861C12A14E47B197A1D268C9E874",
        id = "azure.discovery.item.storage.account.missing.required.role",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class AzureStorageAccountMissingRequiredRoleAlarm extends AbstractEvent implements ParameterAware {

    // Holds the id of the discovery item the alarm belongs to, not an id of the storage account.
    private final Long lParam;

    // The same type id as the other Azure discovery alarms, taken from the AZURE_DISCOVERY_ITEM
    // value hash.
    private static final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    // Only di's id is read, so di must not be null; the storage account name appears only in the
    // title.
    public AzureStorageAccountMissingRequiredRoleAlarm(AzureDiscoveryItem di, String storageAccountName) {
        setL7Title("azure.event.di.update.storage.account.missing.required.role.title", storageAccountName);
        setL7Description("azure.event.di.update.storage.account.missing.required.role.text");
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
